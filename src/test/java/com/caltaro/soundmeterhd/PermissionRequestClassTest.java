/*
 * Robolectric tests that start PermissionRequestClass from the launcher intent the manifest
 * declares, with RECORD_AUDIO granted or denied in the shadow application, and then check where it
 * goes next. Holding the permission must start MainActivity in a new, cleared task, and that
 * activity then shows its surface and panel views. A refusal must request the permission with code
 * 10001. The answer to that request is delivered by calling onRequestPermissionsResult directly,
 * after which dialog 3 either asks again or finishes the activity.
 */
package com.caltaro.soundmeterhd;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The launcher activity opens MainActivity only once RECORD_AUDIO is held. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestClassTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    private PermissionRequestClass launch() {
        // The intent comes from the package manager's launcher lookup, so the activity receives
        // the same intent the home screen would send.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(PermissionRequestClass.class, launcher).setup().get();
    }

    private static Intent assertOpensMainActivity(PermissionRequestClass activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Masking with the two flags ignores any other flags the activity adds, while requiring
        // both of them: NEW_TASK alone masks to a value unequal to the pair.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return next;
    }

    /** The start command of the README: launcher activity, then MainActivity with its screen. */
    @Test
    public void heldPermissionOpensMainActivity() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        Intent next = assertOpensMainActivity(launch());

        // The intent that was started is replayed into a fresh MainActivity, so its layout is
        // checked as the launcher path produces it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertNotNull(main.get().findViewById(R.id.surfaceView));
        assertNotNull(main.get().findViewById(R.id.iv_othergames5));
        main.pause().stop().destroy();
    }

    @Test
    public void refusedPermissionAsksAgainOrFinishes() {
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        PermissionRequestClass activity = launch();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10001, request.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);

        // The result is handed in by calling the callback with the recorded permissions and a
        // DENIED grant, as the system would report a refusal.
        activity.onRequestPermissionsResult(10001, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(3);
        assertTrue(dialog.isShowing());
        MainActivityTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A different request object shows that the positive button asked the system again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // An interrupted request (no results) counts as a refusal too.
        activity.onRequestPermissionsResult(10001, request.requestedPermissions, new int[0]);
        // An empty grant array must take the same refusal path and show dialog 3 again.
        dialog = (AlertDialog) shadowOf(activity).getDialogById(3);
        assertTrue(dialog.isShowing());
        MainActivityTest.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The negative button gives up, leaving the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedAfterAskingOpensMainActivity() {
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        PermissionRequestClass activity = launch();
        // The grant is set before the callback, so any permission check the activity makes inside
        // it also sees the permission held.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        activity.onRequestPermissionsResult(10001, new String[]{RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpensMainActivity(activity);
    }
}
