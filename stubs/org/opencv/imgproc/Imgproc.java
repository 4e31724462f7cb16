/*
 * Stand-in for OpenCV's org.opencv.imgproc.Imgproc under the short member names the app calls;
 * OpenCV's native library does the work.
 */
package org.opencv.imgproc;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;

import cvtypes.DoubleRange;
import cvtypes.Scalar4;
import cvtypes.Size2;

public class Imgproc {
    public static final int LINE_4 = 4;

    /** Laplacian */
    public static void a(Mat src, Mat dst, int ddepth, int ksize, double scale, double delta) {
        Laplacian_1(src.nativeObj, dst.nativeObj, ddepth, ksize, scale, delta);
    }

    /** blur */
    public static void b(Mat src, Mat dst, Size2 ksize) {
        blur_2(src.nativeObj, dst.nativeObj, ksize.width, ksize.height);
    }

    /** cvtColor */
    public static void c(Mat src, Mat dst, int code) {
        cvtColor_1(src.nativeObj, dst.nativeObj, code);
    }

    /** equalizeHist */
    public static void d(Mat src, Mat dst) {
        equalizeHist_0(src.nativeObj, dst.nativeObj);
    }

    /** filter2D */
    public static void e(Mat src, Mat dst, int ddepth, Mat kernel) {
        filter2D_3(src.nativeObj, dst.nativeObj, ddepth, kernel.nativeObj);
    }

    /** getRotationMatrix2D */
    public static Mat f(DoubleRange center, double angle, double scale) {
        return new Mat(getRotationMatrix2D_0(center.x, center.y, angle, scale));
    }

    /** putText */
    public static void g(Mat img, String text, DoubleRange org, int fontFace, double fontScale, Scalar4 color, int thickness) {
        putText_2(img.nativeObj, text, org.x, org.y, fontFace, fontScale, color.val[0], color.val[1], color.val[2], color.val[3], thickness);
    }

    /** rectangle */
    public static void h(Mat img, DoubleRange pt1, DoubleRange pt2, Scalar4 color, int thickness, int lineType) {
        rectangle_1(img.nativeObj, pt1.x, pt1.y, pt2.x, pt2.y, color.val[0], color.val[1], color.val[2], color.val[3], thickness, lineType);
    }

    /** resize */
    public static void i(Mat src, Mat dst, Size2 dsize, double fx, double fy, int interpolation) {
        resize_0(src.nativeObj, dst.nativeObj, dsize.width, dsize.height, fx, fy, interpolation);
    }

    /** undistort, whose native lives in Calib3d */
    public static void j(Mat src, Mat dst, Mat cameraMatrix, Mat distCoeffs) {
        Calib3d.undistort_1(src.nativeObj, dst.nativeObj, cameraMatrix.nativeObj, distCoeffs.nativeObj);
    }

    /** warpAffine */
    public static void k(Mat src, Mat dst, Mat M, Size2 dsize) {
        warpAffine_3(src.nativeObj, dst.nativeObj, M.nativeObj, dsize.width, dsize.height);
    }

    private static native void Laplacian_1(long src_nativeObj, long dst_nativeObj, int ddepth, int ksize, double scale, double delta);
    private static native void blur_2(long src_nativeObj, long dst_nativeObj, double ksize_width, double ksize_height);
    private static native void cvtColor_1(long src_nativeObj, long dst_nativeObj, int code);
    private static native void equalizeHist_0(long src_nativeObj, long dst_nativeObj);
    private static native void filter2D_3(long src_nativeObj, long dst_nativeObj, int ddepth, long kernel_nativeObj);
    private static native long getRotationMatrix2D_0(double center_x, double center_y, double angle, double scale);
    private static native void putText_2(long img_nativeObj, String text, double org_x, double org_y, int fontFace, double fontScale, double color_val0, double color_val1, double color_val2, double color_val3, int thickness);
    private static native void rectangle_1(long img_nativeObj, double pt1_x, double pt1_y, double pt2_x, double pt2_y, double color_val0, double color_val1, double color_val2, double color_val3, int thickness, int lineType);
    private static native void resize_0(long src_nativeObj, long dst_nativeObj, double dsize_width, double dsize_height, double fx, double fy, int interpolation);
    private static native void warpAffine_3(long src_nativeObj, long dst_nativeObj, long M_nativeObj, double dsize_width, double dsize_height);
}
