/*
 * Stand-in for OpenCV's org.opencv.android.BaseLoaderCallback. Status 0 means OpenCV is loaded;
 * any other status is a failure, which closes the activity.
 */
package org.opencv.android;

import android.app.Activity;
import android.util.Log;

public class BaseLoaderCallback {
    private final Activity activity;

    public BaseLoaderCallback(Activity activity) {
        this.activity = activity;
    }

    public void onManagerConnected(int status) {
        if (status != 0) {
            Log.e("BaseLoaderCallback", "OpenCV could not be loaded: " + status);
            activity.finish();
        }
    }
}
