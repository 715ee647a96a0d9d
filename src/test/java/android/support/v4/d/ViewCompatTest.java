/*
 * Robolectric test on a real activity: a new view must report detached until it becomes the
 * activity's content. A software layer type and a cleared save-from-parent flag must read back.
 * Overlapping rendering must follow the view, true by default and false where a subclass overrides
 * it.
 */
package android.support.v4.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each public call of f reaches the view through the running SDK's implementation. */
@RunWith(RobolectricTestRunner.class)
public class ViewCompatTest {
    @Test
    public void callsReachTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        assertFalse(f.isAttachedToWindow(view));
        activity.setContentView(view);
        assertTrue(f.isAttachedToWindow(view));

        f.setLayerType(view, View.LAYER_TYPE_SOFTWARE, null);
        assertEquals(View.LAYER_TYPE_SOFTWARE, f.getLayerType(view));
        f.setSaveFromParentEnabled(view, false);
        assertFalse(view.isSaveFromParentEnabled());

        assertTrue(f.hasOverlappingRendering(view));
        // An anonymous subclass is needed because a plain view answers true, so only an override
        // shows that the answer comes from the view itself.
        assertFalse(f.hasOverlappingRendering(new View(activity) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        }));
    }
}
