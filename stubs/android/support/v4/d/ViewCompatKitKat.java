package android.support.v4.d;

import android.view.View;

/**
 * Stand-in for a support library view helper that android.support.v4.d.f calls: whether the view
 * is attached to a window.
 */
class ViewCompatKitKat {
    static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
