/*
 * Stand-in for OpenCV's org.opencv.calib3d.Calib3d under the short member names the app calls;
 * OpenCV's native library does the work.
 */
package org.opencv.calib3d;

import org.opencv.core.Mat;

import java.util.List;

import cvtypes.CornerPoints;
import cvtypes.MatType;
import cvtypes.Size2;

public class Calib3d {
    /** calibrateCamera; the lists cross to the native side as Mats of native addresses, as OpenCV's converters pass them. */
    public static double a(List<Mat> objectPoints, List<Mat> imagePoints, Size2 imageSize, Mat cameraMatrix,
                           Mat distCoeffs, List<Mat> rvecs, List<Mat> tvecs, int flags) {
        Mat rvecsMat = new Mat();
        Mat tvecsMat = new Mat();
        double error = calibrateCamera_1(addresses(objectPoints).nativeObj, addresses(imagePoints).nativeObj,
                imageSize.width, imageSize.height, cameraMatrix.nativeObj, distCoeffs.nativeObj,
                rvecsMat.nativeObj, tvecsMat.nativeObj, flags);
        fill(rvecs, rvecsMat);
        fill(tvecs, tvecsMat);
        return error;
    }

    /** findChessboardCorners */
    public static boolean b(Mat image, Size2 patternSize, CornerPoints corners, int flags) {
        return findChessboardCorners_0(image.nativeObj, patternSize.width, patternSize.height, corners.nativeObj, flags);
    }

    private static Mat addresses(List<Mat> mats) {
        Mat result = new Mat(mats.size(), 1, MatType.CV_32SC2);
        for (int i = 0; i < mats.size(); i++) {
            long address = mats.get(i).nativeObj;
            result.q(i, 0, (int) (address >> 32), (int) address);
        }
        return result;
    }

    private static void fill(List<Mat> mats, Mat addresses) {
        mats.clear();
        for (int i = 0; i < addresses.m(); i++) {
            double[] address = addresses.l(i, 0);
            mats.add(new Mat(((long) address[0] << 32) | ((long) address[1] & 0xffffffffL)));
        }
    }

    public static native void undistort_1(long src_nativeObj, long dst_nativeObj, long cameraMatrix_nativeObj, long distCoeffs_nativeObj);
    private static native boolean findChessboardCorners_0(long image_nativeObj, double patternSize_width, double patternSize_height, long corners_mat_nativeObj, int flags);
    private static native double calibrateCamera_1(long objectPoints_mat_nativeObj, long imagePoints_mat_nativeObj, double imageSize_width, double imageSize_height, long cameraMatrix_nativeObj, long distCoeffs_nativeObj, long rvecs_mat_nativeObj, long tvecs_mat_nativeObj, int flags);
}
