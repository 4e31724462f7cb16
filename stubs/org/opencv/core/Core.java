/*
 * Stand-in for OpenCV's org.opencv.core.Core under the short member names the app calls; OpenCV's
 * native library does the work.
 */
package org.opencv.core;

import cvtypes.MeanStdMat;

public class Core {
    public static class MinMaxLocResult {
        /** maxVal */
        public double b;
    }

    public static void addWeighted(Mat src1, double alpha, Mat src2, double beta, double gamma, Mat dst) {
        addWeighted_1(src1.nativeObj, alpha, src2.nativeObj, beta, gamma, dst.nativeObj);
    }

    /** meanStdDev */
    public static void i(Mat src, MeanStdMat mean, MeanStdMat stddev) {
        meanStdDev_1(src.nativeObj, mean.nativeObj, stddev.nativeObj);
    }

    /** minMaxLoc */
    public static MinMaxLocResult j(Mat src) {
        MinMaxLocResult result = new MinMaxLocResult();
        result.b = n_minMaxLocManual(src.nativeObj, 0)[1];
        return result;
    }

    private static native void addWeighted_1(long src1_nativeObj, double alpha, long src2_nativeObj, double beta, double gamma, long dst_nativeObj);
    private static native void meanStdDev_1(long src_nativeObj, long mean_mat_nativeObj, long stddev_mat_nativeObj);
    private static native double[] n_minMaxLocManual(long src_nativeObj, long mask_nativeObj);
}
