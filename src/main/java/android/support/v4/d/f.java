/*
 * Exposes five View operations as static methods whose behaviour depends on the device's API
 * level, sending every call through one implementation object picked in the static initializer.
 * The implementation classes form a single inheritance chain from BaseViewCompatImpl up to
 * Api24ViewCompatImpl, and each level overrides only what changes, so a device gets the nearest
 * override found by walking up from its chosen class. For example, on SDK_INT 19 (KITKAT)
 * isAttachedToWindow goes to ViewCompatKitKat, hasOverlappingRendering to ViewCompatJB, and the
 * layer type and save-from-parent calls to ViewCompatHC. No setup call is needed, because Java
 * runs the static block, which assigns IMPL on every branch, before any static method of the class
 * executes.
 */
package android.support.v4.d;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import androidx.core.os.BuildCompat;

import java.util.WeakHashMap;

/**
 * Every public call forwards to the single implementation held in IMPL, which is chosen once when
 * the class loads.
 */
public class f {
    /**
     * Holds the one implementation used for the life of the process; every branch of the static
     * block below assigns it, so the public methods never see it unset.
     */
    static ViewCompatImpl IMPL;

    /**
     * The five operations that every API-level class provides, either by inheriting them or by
     * overriding them.
     */
    interface ViewCompatImpl {
        void setLayerType(View view, int layerType, Paint paint);

        int getLayerType(View view);

        void setSaveFromParentEnabled(View view, boolean enabled);

        boolean hasOverlappingRendering(View view);

        boolean isAttachedToWindow(View view);
    }

    /**
     * Base behaviour: hasOverlappingRendering reports true, getLayerType reports 0, and both setters
     * do nothing. Each subclass inherits these unless it overrides them.
     */
    static class BaseViewCompatImpl implements ViewCompatImpl {
        WeakHashMap<View, Object> a = null;

        BaseViewCompatImpl() {
        }

        @Override
        public boolean hasOverlappingRendering(View view) {
            return true;
        }

        @Override
        public void setSaveFromParentEnabled(View view, boolean enabled) {
        }

        @Override
        public void setLayerType(View view, int layerType, Paint paint) {
        }

        @Override
        public int getLayerType(View view) {
            return 0;
        }

        @Override
        public boolean isAttachedToWindow(View view) {
            // Even the base level forwards this check to ViewCompatBase, so every device below
            // KITKAT uses that helper.
            return ViewCompatBase.isAttachedToWindow(view);
        }
    }

    /**
     * Adds no overrides, so a device at ECLAIR_MR1 behaves exactly like the base class.
     */
    static class EclairMr1ViewCompatImpl extends BaseViewCompatImpl {
        EclairMr1ViewCompatImpl() {
        }
    }

    /**
     * Adds no overrides, so a device at GINGERBREAD also behaves like the base class.
     */
    static class GBViewCompatImpl extends EclairMr1ViewCompatImpl {
        GBViewCompatImpl() {
        }
    }

    /**
     * From here down, the two layer type calls and setSaveFromParentEnabled forward to ViewCompatHC
     * instead of using the defaults.
     */
    static class HCViewCompatImpl extends GBViewCompatImpl {
        HCViewCompatImpl() {
        }

        @Override
        public void setSaveFromParentEnabled(View view, boolean enabled) {
            ViewCompatHC.setSaveFromParentEnabled(view, enabled);
        }

        @Override
        public int getLayerType(View view) {
            return ViewCompatHC.getLayerType(view);
        }

        @Override
        public void setLayerType(View view, int layerType, Paint paint) {
            ViewCompatHC.setLayerType(view, layerType, paint);
        }
    }

    /**
     * Adds nothing used by the five operations, so ICE_CREAM_SANDWICH devices behave like
     * HONEYCOMB.
     */
    static class ICSViewCompatImpl extends HCViewCompatImpl {
        static boolean b = false;

        ICSViewCompatImpl() {
        }
    }

    /**
     * Likewise adds no overrides over the ICE_CREAM_SANDWICH level.
     */
    static class ICSMr1ViewCompatImpl extends ICSViewCompatImpl {
        ICSMr1ViewCompatImpl() {
        }
    }

    /**
     * Overrides hasOverlappingRendering only, and every class below inherits it.
     */
    static class JBViewCompatImpl extends ICSMr1ViewCompatImpl {
        JBViewCompatImpl() {
        }

        @Override
        public boolean hasOverlappingRendering(View view) {
            return ViewCompatJB.hasOverlappingRendering(view);
        }
    }

    /**
     * Adds no overrides, so JELLY_BEAN_MR1 behaves like JELLY_BEAN.
     */
    static class JbMr1ViewCompatImpl extends JBViewCompatImpl {
        JbMr1ViewCompatImpl() {
        }
    }

    /**
     * Adds no overrides, so JELLY_BEAN_MR2 also behaves like JELLY_BEAN.
     */
    static class JbMr2ViewCompatImpl extends JbMr1ViewCompatImpl {
        JbMr2ViewCompatImpl() {
        }
    }

    /**
     * Overrides isAttachedToWindow only, and the Lollipop, Marshmallow and API 24 implementations
     * inherit it unchanged.
     */
    static class KitKatViewCompatImpl extends JbMr2ViewCompatImpl {
        KitKatViewCompatImpl() {
        }

        @Override
        public boolean isAttachedToWindow(View view) {
            return ViewCompatKitKat.isAttachedToWindow(view);
        }
    }

    static class LollipopViewCompatImpl extends KitKatViewCompatImpl {
        LollipopViewCompatImpl() {
        }
    }

    static class MarshmallowViewCompatImpl extends LollipopViewCompatImpl {
        MarshmallowViewCompatImpl() {
        }
    }

    static class Api24ViewCompatImpl extends MarshmallowViewCompatImpl {
        Api24ViewCompatImpl() {
        }
    }

    /**
     * Below HONEYCOMB this call has no effect, because only HCViewCompatImpl and its subclasses
     * override setLayerType.
     */
    public static void setLayerType(View view, int layerType, Paint paint) {
        IMPL.setLayerType(view, layerType, paint);
    }

    /**
     * Below HONEYCOMB this returns 0 for any view, taken from the base default.
     */
    public static int getLayerType(View view) {
        return IMPL.getLayerType(view);
    }

    /**
     * Has no effect below HONEYCOMB, for the same reason as setLayerType.
     */
    public static void setSaveFromParentEnabled(View view, boolean enabled) {
        IMPL.setSaveFromParentEnabled(view, enabled);
    }

    /**
     * Returns true for any view below JELLY_BEAN, since the ViewCompatJB forwarding starts at
     * JBViewCompatImpl.
     */
    public static boolean hasOverlappingRendering(View view) {
        return IMPL.hasOverlappingRendering(view);
    }

    /**
     * Uses ViewCompatBase below KITKAT and ViewCompatKitKat from KITKAT up.
     */
    public static boolean isAttachedToWindow(View view) {
        return IMPL.isAttachedToWindow(view);
    }

    static {
        // Branches are checked newest first and the first match wins, so a new level must go above
        // every lower one. The BuildCompat.isAtLeastN() test runs before any SDK_INT test and
        // takes priority over it.
        int version = Build.VERSION.SDK_INT;
        if (BuildCompat.isAtLeastN()) {
            IMPL = new Api24ViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.M) {
            // A device reporting SDK_INT 23, where isAtLeastN() is false, lands here; Marshmallow,
            // Lollipop and Api24 all behave identically because none of them overrides anything.
            IMPL = new MarshmallowViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.LOLLIPOP) {
            IMPL = new LollipopViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.KITKAT) {
            IMPL = new KitKatViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            IMPL = new JbMr2ViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            IMPL = new JbMr1ViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.JELLY_BEAN) {
            IMPL = new JBViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            IMPL = new ICSMr1ViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            IMPL = new ICSViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HCViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.GINGERBREAD) {
            IMPL = new GBViewCompatImpl();
        } else if (version >= Build.VERSION_CODES.ECLAIR_MR1) {
            IMPL = new EclairMr1ViewCompatImpl();
        } else {
            // Reached only when SDK_INT is below ECLAIR_MR1.
            IMPL = new BaseViewCompatImpl();
        }
    }
}
