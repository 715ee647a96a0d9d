package android.support.v4.d;

import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for a support library view helper that android.support.v4.d.f calls: the layer type
 * and the save-from-parent flag of a view.
 */
class ViewCompatHC {
    static void setSaveFromParentEnabled(View view, boolean enabled) {
        view.setSaveFromParentEnabled(enabled);
    }

    static int getLayerType(View view) {
        return view.getLayerType();
    }

    static void setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }
}
