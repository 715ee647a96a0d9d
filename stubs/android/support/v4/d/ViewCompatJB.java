package android.support.v4.d;

import android.view.View;

/**
 * Stand-in for a support library view helper that android.support.v4.d.f calls: whether the view
 * has overlapping rendering.
 */
class ViewCompatJB {
    static boolean hasOverlappingRendering(View view) {
        return view.hasOverlappingRendering();
    }
}
