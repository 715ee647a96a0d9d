package com.caltaro.soundmeterhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The levels go to the wearable data layer. The Google Play services app, the client's
 * host, is absent here, so the connection fails; the app must run on regardless.
 */
@RunWith(RobolectricTestRunner.class)
public class WearSyncTest {
    @Test
    public void levelsAreSentWhileTheConnectionFails() throws Exception {
        MainActivityTest.feedMicrophone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        GoogleApiClient client = ReflectionHelpers.getField(activity.wearSync, "client");
        assertTrue(client.hasApi(Wearable.API));
        // Records what MainActivity sends, then sends it the real way.
        List<int[]> sent = new CopyOnWriteArrayList<>();
        activity.wearSync = new WearSync() {
            @Override
            public void sendState(int currentDb, int maxDb, int minDb) {
                sent.add(new int[]{currentDb, maxDb, minDb});
                super.sendState(currentDb, maxDb, minDb);
            }
        };
        activity.wearSync.init(activity);
        client = ReflectionHelpers.getField(activity.wearSync, "client");
        List<ConnectionResult> failures = new CopyOnWriteArrayList<>();
        client.registerConnectionFailedListener(failures::add);

        controller.start().resume();
        MainActivityTest.waitFor(() -> !failures.isEmpty() && !sent.isEmpty());
        // The first reading is silence: the minimum is still unseen and goes as 0.
        assertArrayEquals(new int[]{0, 0, 0}, sent.get(0));

        MainActivityTest.amplitude = 1000;
        MainActivityTest.waitFor(() -> sent.get(sent.size() - 1)[1] == 65);
        int[] last = sent.get(sent.size() - 1);
        assertEquals(65, last[0]);
        assertTrue(last[2] > 0 && last[2] < 65);

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }
}
