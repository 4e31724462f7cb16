/*
 * Stand-in for OpenCV's BaseLoaderCallback under the name the app uses. Status 0 means OpenCV is
 * loaded; any other status is a failure, which closes the activity.
 */
package cvloader;

import android.app.Activity;
import android.util.Log;

public class OpencvLoadCallback {
    private final Activity activity;

    public OpencvLoadCallback(Activity activity) {
        this.activity = activity;
    }

    public void onLoaderResult(int status) {
        if (status != 0) {
            Log.e("OpencvLoadCallback", "OpenCV could not be loaded: " + status);
            activity.finish();
        }
    }
}
