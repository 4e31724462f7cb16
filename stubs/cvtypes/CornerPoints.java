/* Stand-in for OpenCV's MatOfPoint2f under the name the app uses: corners found on a chessboard. */
package cvtypes;

import org.opencv.core.Mat;

public class CornerPoints extends Mat {
}
