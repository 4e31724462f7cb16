/* Stand-in for OpenCV's Size under the name the app uses. */
package cvtypes;

public class Size2 {
    public double width, height;

    public Size2(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
