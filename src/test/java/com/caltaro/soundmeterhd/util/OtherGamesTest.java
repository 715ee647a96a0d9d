/*
 * Robolectric tests of the five image slots in MainActivity that show other apps. Packages are
 * installed in the shadow package manager, before setup or before a pause and resume. assertSlots
 * then checks which slots are visible and which drawable each shows, with the drawable name built
 * from an OtherGames constant. Clicking a slot must start a view intent for the app's store page,
 * falling back to a web address once activity checks are on. A timed animation is checked by
 * polling the main looper.
 */
package com.caltaro.soundmeterhd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.caltaro.soundmeterhd.MainActivity;
import com.caltaro.soundmeterhd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity's panel of the maker's other apps. */
@RunWith(RobolectricTestRunner.class)
public class OtherGamesTest {
    /**
     * Order matters: assertSlots matches the i-th expected game to the i-th id here.
     */
    private static final int[] SLOTS = {R.id.iv_othergames1, R.id.iv_othergames2,
            R.id.iv_othergames3, R.id.iv_othergames4, R.id.iv_othergames5};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * A PackageInfo carrying only the name is enough for the shadow package manager to report the
     * package as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void assertSlots(MainActivity activity, int... games) {
        for (int i = 0; i < SLOTS.length; i++) {
            ImageView slot = activity.findViewById(SLOTS[i]);
            // Slots past the expected count must be INVISIBLE rather than GONE, so they still keep
            // their place in the layout.
            if (i >= games.length) {
                assertEquals(View.INVISIBLE, slot.getVisibility());
                continue;
            }
            assertEquals(View.VISIBLE, slot.getVisibility());
            // The expected image is found by name, othergame_ followed by the constant: a constant
            // of 3 would look up othergame_3. getCreatedFromResId tells which resource the slot's
            // drawable was made from.
            int drawable = app.getResources().getIdentifier("othergame_" + games[i], "drawable", app.getPackageName());
            assertEquals(drawable, shadowOf(slot.getDrawable()).getCreatedFromResId());
        }
    }

    private static Intent view(String address) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(address));
    }

    @Test
    public void panelShowsAppsNotInstalledAndOpensTheirStorePage() throws Exception {
        install("com.caltaro.whistlephonefinder");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The first five of the array not installed: the installed second one gives its slot on.
        assertSlots(activity, OtherGames.TRANSPARENT_PHONE, OtherGames.MEGA_ZOOM, OtherGames.FAKE_CALL,
                OtherGames.NIGHTVISION_CAMERA, OtherGames.METAL_DETECTOR);

        activity.findViewById(SLOTS[1]).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.caltaro.megazoomcamera", market.getDataString());

        // No app handles market: the web store page instead.
        String web = "http://play.google.com/store/apps/details?id=com.caltaro.megazoomcamera";
        // With activity checks on, starting an intent nothing resolves fails. Only the web intent
        // gets a ResolveInfo, so the click must choose the web address.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view(web), new ResolveInfo());
        activity.findViewById(SLOTS[1]).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // Every 5 s one visible icon shakes.
        long end = System.nanoTime() + 8_000_000_000L;
        boolean shook = false;
        while (!shook && System.nanoTime() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (int slot : SLOTS)
                shook |= !shadowOf((View) activity.findViewById(slot)).getAnimations().isEmpty();
        }
        assertTrue(shook);
    }

    @Test
    public void installsAreReadOnEachResumeAndSlotsLeftOverStayHidden() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertSlots(activity, OtherGames.TRANSPARENT_PHONE, OtherGames.WHISTLE_FINDER,
                OtherGames.MEGA_ZOOM, OtherGames.FAKE_CALL, OtherGames.NIGHTVISION_CAMERA);

        String[] installed = {"com.caltaro.transparentphone", "com.caltaro.megazoomcamera",
                "com.caltaro.nightvisioncamera", "com.caltaro.metaldetectorhd", "com.caltaro.thermalcamera",
                "com.caltaro.cartooncamera", "com.caltaro.thermometer", "com.caltaro.antimosquitoprank",
                "com.caltaro.santavoice", "com.caltaro.fireworks2015", "com.caltaro.flashlight",
                "com.caltaro.voice", "com.caltaro.hacktheworld", "com.caltaro.dogvision"};
        for (String packageName : installed)
            install(packageName);
        // Pause and resume on the same activity must read the installs again without building a
        // new activity.
        controller.pause().resume();
        // The installs leave only three games to show, so the last two slots must be hidden.
        assertSlots(activity, OtherGames.WHISTLE_FINDER, OtherGames.FAKE_CALL, OtherGames.DOG_WHISTLE);

        // A slot whose view the layout lacks is used up and stays empty; the rest still fill.
        OtherGames.setViewIds(new int[] {SLOTS[0], R.id.tv_calibratedValue, SLOTS[1], SLOTS[2], SLOTS[3], SLOTS[4]}, null);
        // populateGames is called directly, so the new ids take effect without a resume.
        OtherGames.populateGames(activity);
        assertSlots(activity, OtherGames.WHISTLE_FINDER, OtherGames.DOG_WHISTLE);
    }
}
