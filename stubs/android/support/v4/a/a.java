package android.support.v4.a;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's context compatibility class, with the one call that
 * PermissionRequestClass makes: the state of a permission for this process.
 */
public class a {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
