/* Stand-in for OpenCV's CvType under the name the app uses: the Mat type codes of OpenCV. */
package cvtypes;

public class MatType {
    public static final int CV_16UC1 = 2;
    public static final int CV_32FC1 = 5;
    public static final int CV_64FC1 = 6;
    public static final int CV_32SC2 = 12;
    public static final int CV_32FC3 = 21;
    public static final int CV_8UC4 = 24;
}
