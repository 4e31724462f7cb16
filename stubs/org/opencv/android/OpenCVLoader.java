/*
 * Stand-in for OpenCV's org.opencv.android.OpenCVLoader. initDebug loads OpenCV's native library
 * from the library path; initAsync would ask the OpenCV service app, which this host lacks.
 */
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean initAsync(String version, Context context, BaseLoaderCallback callback) {
        return false;
    }
}
