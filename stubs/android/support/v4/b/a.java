package android.support.v4.b;

import android.os.Build;

/**
 * Stand-in for the support library's build compatibility class: a() tells whether the device
 * runs API 24 or later.
 */
public class a {
    public static boolean a() {
        return Build.VERSION.SDK_INT >= 24;
    }
}
