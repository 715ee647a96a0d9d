package com.caltaro.soundmeterhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The meter screen as Android runs it. The test plays the host: it feeds the
 * microphone (a square wave of the given amplitude, so its RMS is that amplitude) and gives the
 * drawing surface.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static volatile short amplitude;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888));
    private final AtomicInteger frames = new AtomicInteger();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Preferences.class, "inst", null);
        feedMicrophone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The microphone hears a square wave of the given amplitude, starting with silence. */
    static void feedMicrophone() {
        amplitude = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (activity.renderThread != null)
            activity.surfaceDestroyed(activity.surfaceHolder);
        controller.pause().stop().destroy();
    }

    /** What the window system does on a phone: a surface whose canvas is drawn on. */
    private void giveSurface() throws InterruptedException {
        activity.surfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) return canvas;
                    if (method.getName().equals("unlockCanvasAndPost")) frames.incrementAndGet();
                    return null;
                });
        activity.surfaceCreated(activity.surfaceHolder);
        waitFor(() -> frames.get() > 0);
    }

    /** Waits, running what the main thread was handed meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the next whole frame drew. */
    private String nextFrame() throws InterruptedException {
        synchronized (activity.surfaceHolder) {
            shadowOf(canvas).resetCanvasHistory();
        }
        int posted = frames.get();
        waitFor(() -> frames.get() > posted + 1);
        synchronized (activity.surfaceHolder) {
            return shadowOf(canvas).getDescription();
        }
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    private void touch(int action, Rect at) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.centerX(), at.centerY(), 0));
    }

    private void tap(String button) {
        Rect rect = field(button);
        touch(MotionEvent.ACTION_DOWN, rect);
        touch(MotionEvent.ACTION_UP, rect);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meteringFollowsTheMicrophone() throws Exception {
        giveSurface();
        // A steady RMS of 1000 settles at 65 dB with the offset of a device on no list.
        amplitude = 1000;
        waitFor(() -> "65".equals(activity.currentLevelText) && "65".equals(activity.maxLevelText));
        assertTrue(Integer.parseInt(activity.minLevelText) < 65);
        assertTrue(activity.maxAngle > 0);
        assertEquals(-activity.maxAngle * 5 / 70, activity.targetAngle, 0.001f);
        // The highlight moves to label 5, "60dB - Normal conversation", which is 8 lines down.
        assertEquals(5, (int) field("levelIndex"));
        int lineHeight = field("lineHeight"), highlightY = field("highlightY");
        waitFor(() -> activity.scrollOffset + 8 * lineHeight == highlightY);

        // Silence: the readings fall to 0; the minimum follows them down, but never to 0.
        int rise = Integer.parseInt(activity.minLevelText);
        amplitude = 0;
        waitFor(() -> "0".equals(activity.currentLevelText));
        int min = Integer.parseInt(activity.minLevelText);
        assertTrue(min > 0 && min < rise);
        assertEquals("65", activity.maxLevelText);
        assertEquals(-activity.maxAngle, activity.targetAngle, 0.001f);
        assertEquals(0, (int) field("levelIndex"));
    }

    @Test
    public void microphoneThatFailsShowsError() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                throw new IllegalStateException("microphone taken");
            }
        });
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.microphone_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gaugeScreenIsDrawnOnTheSurface() throws Exception {
        giveSurface();
        // The gauge spans the width at the artwork's proportions, at the bottom; the buttons lie on it.
        Rect gauge = field("gaugeDstRect");
        assertEquals(new Rect(0, 1280 - 983, 800, 1280), gauge);
        for (String button : new String[]{"resetDstRect", "calibDstRect", "infoDstRect"})
            assertTrue(button, gauge.contains((Rect) field(button)));

        amplitude = 1000;
        waitFor(() -> "65".equals(activity.currentLevelText) && !activity.minLevelText.isEmpty());
        String frame = nextFrame();
        for (String image : new String[]{"gauge", "guage_line", "pointer", "button_reset_idle",
                "calibration", "info", "font_blue", "font_gold"})
            assertTrue(image, frame.contains("drawable/" + image + " "));
        // The current reading in white digits: the glyphs 6 and 5 cut from the strip at their offsets.
        assertTrue(frame.contains("drawable/font_white at (-304,0)"));
        assertTrue(frame.contains("drawable/font_white at (-251,0)"));

        // A touch held on a button draws it pressed, until the touch leaves it.
        String[][] buttons = {{"resetDstRect", "button_reset_pressed"},
                {"calibDstRect", "calibration_pressed"}, {"infoDstRect", "info_pressed"}};
        for (String[] button : buttons) {
            touch(MotionEvent.ACTION_DOWN, field(button[0]));
            assertTrue(button[1], nextFrame().contains("drawable/" + button[1] + " "));
            touch(MotionEvent.ACTION_MOVE, new Rect(0, 0, 1, 1));
            assertFalse(button[1], nextFrame().contains("drawable/" + button[1] + " "));
        }
        assertNull(shadowOf(activity).getLastShownDialogId());

        // Frames are paced 35 ms apart, so fewer than 31 post in a second.
        int posted = frames.get();
        Thread.sleep(1000);
        assertTrue(frames.get() - posted < 31);
    }

    @Test
    public void resetStartsMinAndMaxAgain() throws Exception {
        giveSurface();
        amplitude = 1000;
        waitFor(() -> "65".equals(activity.maxLevelText));
        assertNotEquals("65", activity.minLevelText);

        tap("resetDstRect");
        assertEquals(Integer.MAX_VALUE, activity.minLevelSeen);
        assertEquals(Integer.MIN_VALUE, activity.maxLevelSeen);
        // Readings go on, but min and max stay cleared for 500 ms.
        Thread.sleep(100);
        assertEquals(Integer.MAX_VALUE, activity.minLevelSeen);
        assertEquals(Integer.MIN_VALUE, activity.maxLevelSeen);
        waitFor(() -> "65".equals(activity.minLevelText) && activity.maxLevelSeen == 65);
    }

    @Test
    public void calibrationMovesAndStoresTheOffset() throws Exception {
        giveSurface();
        amplitude = 1000;
        waitFor(() -> "65".equals(activity.currentLevelText));
        tap("calibDstRect");
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(1);
        assertTrue(dialog.isShowing());
        Button plus = dialog.findViewById(R.id.calib_button_plus);
        Button minus = dialog.findViewById(R.id.calib_button_minus);
        TextView value = dialog.findViewById(R.id.tv_calibratedValue);
        TextView function = dialog.findViewById(R.id.tv_calibratedFunctionValue);
        assertEquals("65 + 0 = 65dB", function.getText().toString());

        // The 31st press goes past 30: the value stays 30 and plus is disabled.
        for (int i = 0; i < 31; i++)
            shadowOf(plus).checkedPerformClick();
        assertEquals("30", value.getText().toString());
        assertFalse(plus.isEnabled());
        assertEquals("65 + 30 = 95dB", function.getText().toString());
        // The offset moves the readings at once, before Apply.
        waitFor(() -> "95".equals(activity.currentLevelText));

        for (int i = 0; i < 61; i++)
            shadowOf(minus).checkedPerformClick();
        assertEquals("-30", value.getText().toString());
        assertFalse(minus.isEnabled());
        assertTrue(plus.isEnabled());
        assertEquals("65 - 30 = 35dB", function.getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        // Open again: the text follows the readings, clamped at 0; Cancel returns to the stored value.
        tap("calibDstRect");
        assertTrue(dialog.isShowing());
        amplitude = 0;
        waitFor(() -> "0 - 30 = 0dB".equals(function.getText().toString()));
        shadowOf(plus).checkedPerformClick();
        assertEquals(-29, activity.calibValue);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-30, activity.calibValue);

        // A new start reads the stored value.
        assertEquals(-30, Robolectric.buildActivity(MainActivity.class).create().get().calibValue);
    }

    @Test
    public void infoButtonOpensInfoDialog() throws Exception {
        giveSurface();
        tap("infoDstRect");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.info), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void ratePromptShowsOnce30SecondsAfterResume() throws Exception {
        giveSurface();
        nextFrame();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastShownDialogId());
        // Not over an open calibration dialog: it waits until that one closes.
        tap("calibDstRect");
        resumedSecondsAgo(30.5);
        nextFrame();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) shadowOf(activity).getLastShownDialogId());
        click((AlertDialog) shadowOf(activity).getDialogById(1), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> Integer.valueOf(2).equals(shadowOf(activity).getLastShownDialogId()));

        AlertDialog rate = (AlertDialog) shadowOf(activity).getDialogById(2);
        click(rate, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Preferences.getInstance(activity).getBoolean("RATE", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.caltaro.soundmeterhd", store.getDataString());

        // With RATE stored, it never shows again.
        controller.pause().resume();
        resumedSecondsAgo(31);
        nextFrame();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
    }

    private void resumedSecondsAgo(double seconds) {
        ReflectionHelpers.setField(activity, "resumeTime", System.currentTimeMillis() - (long) (seconds * 1000));
    }

    /** An entry of one of MainActivity's encoded lists, decoded at run time with the key as given. */
    private static String listed(String list, String key) {
        return XorCodec.decrypt(((String[]) ReflectionHelpers.getStaticField(MainActivity.class, list))[0], key);
    }

    @Test
    public void deviceCalibrationByModel() {
        // With the key as given, the manufacturer entries don't decode to lower case, so only the
        // lists read by model alone can match.
        String key = ReflectionHelpers.callStaticMethod(MainActivity.class, "buildKey");
        ShadowBuild.setManufacturer("nobody");
        ShadowBuild.setModel("X" + listed("modelListH", key) + "1");
        controller.pause().resume();
        assertEquals(10 - 2, activity.deviceOffset);
        ShadowBuild.setModel(listed("modelListI", key));
        assertEquals(10 + 1, MainActivity.deviceCalibration(10));
        // The first matching list wins; a device on no list gets offset-4.
        ShadowBuild.setModel(listed("modelListI", key) + listed("modelListH", key));
        assertEquals(10 - 2, MainActivity.deviceCalibration(10));
        ShadowBuild.setModel("none");
        assertEquals(10 - 4, MainActivity.deviceCalibration(10));
    }
}
