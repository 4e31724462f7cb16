/* Stand-in for OpenCV's Scalar under the name the app uses: up to four channel values. */
package cvtypes;

public class Scalar4 {
    public final double[] val;

    public Scalar4(double v0, double v1, double v2, double v3) {
        val = new double[]{v0, v1, v2, v3};
    }

    public Scalar4(double v0, double v1, double v2) {
        this(v0, v1, v2, 0);
    }
}
