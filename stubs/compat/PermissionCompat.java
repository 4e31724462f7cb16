/* Stand-in for the permission check helper the app calls: hands on to the platform's own check. */
package compat;

import android.content.Context;

public class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
