/* Stand-in for OpenCV's Point under the name the app uses: a pair of coordinates. */
package cvtypes;

public class DoubleRange {
    public double x, y;

    public DoubleRange(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
