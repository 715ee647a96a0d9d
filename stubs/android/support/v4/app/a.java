package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's activity compatibility class, with the one call that
 * PermissionRequestClass makes: a runtime permission request, answered in the activity's
 * onRequestPermissionsResult.
 */
public class a {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
