/*
 * Stand-in for OpenCV's org.opencv.core.Mat under the short member names the app calls. The work is
 * done by OpenCV's own native library (libopencv_java, loaded by the app): the natives below are
 * declared as the served class declares them, so their JNI names bind.
 */
package org.opencv.core;

import cvtypes.Range;
import cvtypes.Rect;
import cvtypes.Size2;

public class Mat {
    public final long nativeObj;

    public Mat(long addr) {
        nativeObj = addr;
    }

    public Mat() {
        this(n_Mat());
    }

    public Mat(int rows, int cols, int type) {
        this(n_Mat(rows, cols, type));
    }

    public Mat(Size2 size, int type) {
        this(n_Mat(size.width, size.height, type));
    }

    public Mat(Mat m, Rect roi) {
        this(n_Mat(m.nativeObj, roi.y, roi.y + roi.height, roi.x, roi.x + roi.width));
    }

    public Mat(Mat m, Range rowRange, Range colRange) {
        this(n_Mat(m.nativeObj, rowRange.start, rowRange.end, colRange.start, colRange.end));
    }

    /** eye */
    public static Mat h(int rows, int cols, int type) {
        return new Mat(n_eye(rows, cols, type));
    }

    /** zeros */
    public static Mat A(int rows, int cols, int type) {
        return new Mat(n_zeros(rows, cols, type));
    }

    /** copyTo */
    public void c(Mat m) {
        n_copyTo(nativeObj, m.nativeObj);
    }

    /** create */
    public void d(int rows, int cols, int type) {
        n_create(nativeObj, rows, cols, type);
    }

    /** put, converting to the Mat's depth */
    public int q(int row, int col, double... data) {
        return nPutD(nativeObj, row, col, data.length, data);
    }

    /** put floats */
    public int r(int row, int col, float... data) {
        return nPutF(nativeObj, row, col, data.length, data);
    }

    public int put(int row, int col, byte[] data) {
        return nPutB(nativeObj, row, col, data.length, data);
    }

    /** get doubles */
    public int i(int row, int col, double[] data) {
        return nGetD(nativeObj, row, col, data.length, data);
    }

    /** get shorts */
    public int k(int row, int col, short[] data) {
        return nGetS(nativeObj, row, col, data.length, data);
    }

    public int get(int row, int col, byte[] data) {
        return nGetB(nativeObj, row, col, data.length, data);
    }

    /** get one element's channels */
    public double[] l(int row, int col) {
        return nGet(nativeObj, row, col);
    }

    /** dump */
    public String g() {
        return nDump(nativeObj);
    }

    /** rows */
    public int m() {
        return n_rows(nativeObj);
    }

    /** rows */
    public int v() {
        return n_rows(nativeObj);
    }

    /** cols */
    public int z() {
        return n_cols(nativeObj);
    }

    /** size */
    public Size2 w() {
        double[] size = n_size(nativeObj);
        return new Size2(size[0], size[1]);
    }

    /** total */
    public long x() {
        return n_total(nativeObj);
    }

    /** type */
    public int y() {
        return n_type(nativeObj);
    }

    /** depth */
    public int f() {
        return n_depth(nativeObj);
    }

    /** release */
    public void u() {
        n_release(nativeObj);
    }

    @Override
    public Mat clone() {
        return new Mat(n_clone(nativeObj));
    }

    @Override
    protected void finalize() throws Throwable {
        n_delete(nativeObj);
        super.finalize();
    }

    private static native long n_Mat();
    private static native long n_Mat(int rows, int cols, int type);
    private static native long n_Mat(double size_width, double size_height, int type);
    private static native long n_Mat(long m_nativeObj, int rowRange_start, int rowRange_end, int colRange_start, int colRange_end);
    private static native long n_eye(int rows, int cols, int type);
    private static native long n_zeros(int rows, int cols, int type);
    private static native void n_copyTo(long nativeObj, long m_nativeObj);
    private static native void n_create(long nativeObj, int rows, int cols, int type);
    private static native int nPutD(long self, int row, int col, int count, double[] data);
    private static native int nPutF(long self, int row, int col, int count, float[] data);
    private static native int nPutB(long self, int row, int col, int count, byte[] data);
    private static native int nGetD(long self, int row, int col, int count, double[] vals);
    private static native int nGetS(long self, int row, int col, int count, short[] vals);
    private static native int nGetB(long self, int row, int col, int count, byte[] vals);
    private static native double[] nGet(long self, int row, int col);
    private static native String nDump(long self);
    private static native int n_rows(long nativeObj);
    private static native int n_cols(long nativeObj);
    private static native double[] n_size(long nativeObj);
    private static native long n_total(long nativeObj);
    private static native int n_type(long nativeObj);
    private static native int n_depth(long nativeObj);
    private static native void n_release(long nativeObj);
    private static native long n_clone(long nativeObj);
    private static native void n_delete(long nativeObj);
}
