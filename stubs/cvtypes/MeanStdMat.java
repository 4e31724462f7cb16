/* Stand-in for OpenCV's MatOfDouble under the name the app uses: the output of Core's meanStdDev. */
package cvtypes;

import org.opencv.core.Mat;

public class MeanStdMat extends Mat {
}
