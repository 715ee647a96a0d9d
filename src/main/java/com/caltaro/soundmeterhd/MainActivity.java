/*
 * Measures the sound level from microphone sample buffers and shows it on a gauge that a
 * background render thread draws onto a SurfaceView. Sample buffers passed to onAudioSamples
 * become a smoothed dB value, shifted by a per-device offset and the user's calibration, clamped
 * to 0..140 and handed to onLevelUpdate. onLevelUpdate writes shared fields (texts, target needle
 * angle, min/max, level index) that drawFrame reads on every frame. The render thread lays out all
 * bitmaps on its first frame after the surface appears and then draws one frame about every 35 ms
 * until surfaceDestroyed stops and joins it. Touches on the reset, calibration and info areas
 * reset min/max or open dialogs, and recording runs only between onResume and onPause.
 */
package com.caltaro.soundmeterhd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaro.soundmeterhd.util.OtherGames;

import java.util.Random;

public class MainActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Fractions of the gauge rect's width and height that give the start point from which maxAngle
     * is computed during layout.
     */
    private final static float[] gaugeOffsets = {0.13f, 0.38351983f};
    /**
     * Fractions of the gauge rect's width and height that give the top-left corner of the
     * gauge-line image.
     */
    private final static float[] guageLineOffsets = {0.14375f, 0.24821973f};
    /**
     * Fractions of the gauge rect that place the top-left corner of the calibration button.
     */
    private final static float[] calibOffsets = {0.84125f, 0.8453713f};
    /**
     * Fractions of the gauge rect that place the top-left corner of the info button.
     */
    private final static float[] infoOffsets = {0.01375f,
            0.83926755f};

    /**
     * Shared by every drawBitmap call; filtering and dither smooth the scaled images.
     */
    private Paint bitmapPaint;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; it gates both drawing in the render
     * loop and touch handling.
     */
    private boolean surfaceReady = false;

    /**
     * Passed to OtherGames.setViewIds, and the earthquake thread picks one of these views at
     * random.
     */
    private final static int[] otherGamesIds = {R.id.iv_othergames1,
            R.id.iv_othergames2, R.id.iv_othergames3, R.id.iv_othergames4,
            R.id.iv_othergames5};

    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    /**
     * Non-null only from surfaceCreated until surfaceDestroyed has joined it.
     */
    Thread renderThread;

    // Min, max and current levels
    int minLevelSeen = Integer.MAX_VALUE, maxLevelSeen = Integer.MIN_VALUE,
            currentLevel;
    /**
     * Empty until the first update, so the digit fonts draw nothing for a value not yet seen.
     */
    String minLevelText = "", maxLevelText = "", currentLevelText = "";

    // Labels for the level list
    private static final String[] levelLabels = new String[]{
            "10dB - Breathing", "20dB - Rustling leaves", "30dB - Whisper",
            "40dB - Quiet library", "50dB - Moderate rainfall",
            "60dB - Normal conversation", "70dB - Vacuum cleaner",
            "80dB - Food blender", "90dB - Power tools", "100dB - Motorcycle",
            "110dB - Rock concert", "120dB - Chain saw",
            "130dB - Jet takeoff (100m away)", "140dB - Shotgun"};

    // Font glyph widths
    private static final int[] blueFontWidths = {54, 32, 53, 53, 60, 53, 55, 53, 55, 54}, // blue
    goldFontWidths = {54, 32, 52, 54, 60, 53, 54, 53, 55, 54}, // gold
    whiteFontWidths = {54, 32, 52, 53, 60, 53, 54, 54, 55, 53}; // white

    // Level list layout:
    private int textSize;
    /**
     * Spans from the top of the canvas to 12.106% of the way into the gauge; its bottom divided by
     * 5 gives the starting label text size.
     */
    private Rect headerRect;
    /**
     * levelIndex selects the label matching the current level (0..13); highlightY is the top of
     * the third row, where the current label is brought to rest.
     */
    private int lineHeight, levelIndex, highlightY;
    /**
     * Vertical translation of the label list, eased toward its target a little on each frame.
     */
    int scrollOffset;
    private Paint labelPaint;
    /**
     * Scratch rect for text measuring, reused so that no rect is allocated during layout or per
     * frame.
     */
    Rect textBounds = new Rect();

    // Highlight paint.
    private Paint highlightPaint;

    /**
     * Loop condition of the render thread; surfaceDestroyed clears it and then waits for the
     * thread to end.
     */
    boolean running = true;

    /**
     * The earthquake animation runs only while this is true.
     */
    boolean resumed = false;

    /**
     * Long.MIN_VALUE is a sentinel meaning no frame has been timed yet.
     */
    long frameStartTime = Long.MIN_VALUE;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, here
     * the main thread, so its posts run on the UI thread.
     */
    Handler handler = new Handler();

    Preferences prefs;

    /**
     * Timestamps that throttle changes to the current, min and max texts to at most one every 250
     * ms each.
     */
    long lastLevelTime, lastMinUpdate, lastMaxUpdate;

    /**
     * Set on each resume unless the RATE preference is already true; cleared as soon as the prompt
     * is queued, so it shows at most once per resume.
     */
    private boolean showRatePrompt;

    /**
     * The rate prompt waits until 30 s after this time.
     */
    private long resumeTime;

    /**
     * Base passed to deviceCalibration; when no device list matches, the result is 10 - 4 = 6.
     */
    private int baseCalibration = 10;

    // Key for decoding the device lists
    private static String buildKey() {
        // Each int in keyCodes is cast to char and appended; the key is rebuilt on every
        // deviceCalibration call and passed to XorCodec.decrypt.
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<keyCodes.length;i++)
            sb.append ((char)keyCodes[i]);
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on while this window is visible, so the meter stays readable.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().getBackground().setDither(true);
        // A 32-bit window format, matching the ARGB_8888 bitmaps the render thread decodes.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        prefs = Preferences.getInstance(this);
        // Stores a time one minute in the past; in this class the value is read only by the log
        // line in resetMaxMin.
        prefs.putLong("AD_LAST_TIME", System.currentTimeMillis() - 60000L);

        // The saved calibration is restored before any samples arrive; 0 when none was saved.
        calibValue = prefs.getInt("CALIB_VALUE", 0);

        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // Registering this activity as the callback is what starts and stops the render thread
        // with the surface.
        surfaceHolder.addCallback(this);

        // Text size is left unset here because it depends on the canvas width, known only on the
        // render thread.
        labelPaint = new Paint();
        labelPaint.setTypeface(Typeface.createFromAsset(getAssets(),
                "DINLight.ttf"));
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Align.CENTER);
        labelPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        // Created here but started only in onResume and stopped in onPause.
        recorder = new AudioRecorder(this);
        highlightPaint = new Paint();
        // Opaque dark red band behind the current label; a blur mask is added during layout.
        highlightPaint.setColor(0xffb50000);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);

        OtherGames.setViewIds(otherGamesIds, null);
        wearSync = new WearSync();
        wearSync.init(this);
    }

    /**
     * showDialog calls this once per id and reuses the result later; it builds the calibration,
     * rate and info dialogs and returns null for any other id.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected Dialog onCreateDialog(int id) {

        AlertDialog dialog=null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {

            case DIALOG_CALIB:
                LayoutInflater li = LayoutInflater.from(this);
                View layout = li.inflate(R.layout.calib_layout, null);

                // These views are kept in fields so that the plus/minus handlers, updateCalibText
                // and onPrepareDialog can update them after creation.
                calibFunctionText = layout.findViewById(R.id.tv_calibratedFunctionValue);
                calibValueText = layout.findViewById(R.id.tv_calibratedValue);
                calibMinusButton = layout.findViewById(R.id.calib_button_minus);
                calibPlusButton = layout.findViewById(R.id.calib_button_plus);

                calibValueText.setText(""+calibValue);

                updateCalibText();

                builder.setView(layout).setTitle(R.string.calibrate)
                        .setIcon(R.drawable.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The buttons already change calibValue live, so readings use a
                                // new value before Apply; Apply only makes it persist.
                                prefs.putInt("CALIB_VALUE", calibValue);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Discard unsaved changes by reloading the stored calibration value.
                                calibValue = prefs.getInt("CALIB_VALUE", 0);
                            }
                        });
                // Kept in a field so that drawFrame and onLevelUpdate can check whether it is
                // showing.
                calibDialog = builder.create();

                dialog = calibDialog;
                break;

            case DIALOG_RATE:
                LayoutInflater li1 = LayoutInflater.from(this);
                View layout1 = li1.inflate(R.layout.rate_layout, null);

                builder.setTitle(R.string.rate_title)
                        .setIcon(R.drawable.ic_launcher).setView(layout1)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Once RATE is true, onResume no longer arms the prompt; the
                                // "later" button leaves it unset, so the prompt comes back on the
                                // next resume.
                                prefs.putBoolean("RATE", true);
                                OtherGames.openMarket(MainActivity.this, MainActivity.this.getPackageName());

                            }
                        }).setNegativeButton(R.string.rate_later, null);

                dialog = builder.create();
                break;
            case DIALOG_INFO:
                builder.setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(R.string.info)
                .setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_CALIB:
                // showDialog reuses the dialog created once, so its texts and buttons are refreshed
                // on each show.
                updateCalibText();
                calibValueText.setText(""+calibValue);
                // Both buttons are enabled again on each show; if the value sits at a limit, the
                // next press in that direction still clamps it and disables the button.
                calibPlusButton.setEnabled(true);
                calibMinusButton.setEnabled(true);
                break;
        }
    }

    /**
     * Shows rawLevel plus calibValue clamped to 0..140, e.g. raw 45 with calibration -5 reads "45
     * - 5 = 40dB". It is called on the UI thread from the dialog code and from onLevelUpdate on
     * whatever thread delivers samples, so off the main thread it posts the update; finalLevel is
     * final so the Runnable can capture it.
     */
    private void updateCalibText() {
        final int finalLevel;

        int tmp = rawLevel + calibValue;
        if (tmp<0) {
            finalLevel=0;
        } else if (tmp>140) {
            finalLevel=140;
        } else {
            finalLevel=tmp;
        }

        // Views may be changed only on the main thread, so the text is set directly only when
        // already on it.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            calibFunctionText.setText(rawLevel+(calibValue >= 0 ? (" + " + calibValue) : (" - " + Math.abs(calibValue)))+" = "+finalLevel+"dB");
        else {
            runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    calibFunctionText.setText(rawLevel+(calibValue >= 0 ? (" + " + calibValue) : (" - " + Math.abs(calibValue)))+" = "+finalLevel+"dB");
                }
            });
        }
    }

    /**
     * Raises calibValue by one, up to 30. The plus button is disabled only by a press made at 30:
     * from 29 a press gives 30 with the button still enabled, and the next press gives 31, which
     * is clamped to 30 and disables it. Any plus press re-enables minus.
     */
    public void onClickCalibPlus (View view) {
        if ((++calibValue)>30) {
            calibPlusButton.setEnabled(false);
            calibValue=30;
        } else if (!calibPlusButton.isEnabled()) {
            calibPlusButton.setEnabled(true);
        }
        if (!calibMinusButton.isEnabled()) {
            calibMinusButton.setEnabled(true);
        }
        calibValueText.setText(""+calibValue);
        updateCalibText();
    }

    /**
     * Mirror of onClickCalibPlus: lowers calibValue to at least -30, disabling minus only when a
     * press at -30 steps below it, and re-enables plus.
     */
    public void onClickCalibMinus (View view) {
        if ((--calibValue)<-30) {
            calibMinusButton.setEnabled(false);
            calibValue=-30;
        } else if (!calibMinusButton.isEnabled()) {
            calibMinusButton.setEnabled(true);
        }
        if (!calibPlusButton.isEnabled()) {
            calibPlusButton.setEnabled(true);
        }
        calibValueText.setText(""+calibValue);
        updateCalibText();
    }

    /**
     * Min and max tracking is paused for 500 ms after this time.
     */
    long lastResetTime = 0;
    WearSync wearSync;
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with disconnect in onStop.
        wearSync.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume");
        resumed = true;
        OtherGames.populateGames(this);

        // Recomputed on each resume from Build values and the encoded device lists.
        deviceOffset = deviceCalibration(baseCalibration);
        startRecording();

        resumeTime = System.currentTimeMillis();
        showRatePrompt = !prefs.getBoolean("RATE", false);

        // Started at most once per activity (API 14 and up) and not stopped in onPause; the posted
        // animation checks resumed instead.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH && earthquakeThread == null) {
            earthquakeThread = new EarthquakeThread();
            earthquakeThread.start();
        }
        Logger.log("onResume ended");
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Only audio stops here; the render thread keeps drawing until the surface is destroyed.
        stopRecording();
    }

    @Override
    protected void onStop() {
        super.onStop();
        wearSync.disconnect();
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Clearing the flag and interrupting wakes the thread from its 5 s sleep; the loop
            // catches the interrupt, rereads the flag and exits.
            earthquakeRunning = false;
            if (earthquakeThread!=null) {
                earthquakeThread.interrupt();
                earthquakeThread = null;
            }
        }
        super.onDestroy();
    }

    private void startRecording() {
        recorder.start();
    }

    private void stopRecording() {
        recorder.stop();
    }

    /**
     * Height that keeps the bitmap's aspect ratio at the given width, truncated; e.g. an 800x600
     * bitmap at width 1080 gives 810.
     */
    private int scaledHeight(int scaledWidth, Bitmap bitmap) {
        float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
        return (int) (ratio * scaledWidth);
    }

    /**
     * Each of the three buttons shows its pressed image while a touch is down inside its rect and
     * acts on ACTION_UP inside it; a touch outside the rect clears its pressed state. Nothing
     * happens until the surface is ready, since the rects are laid out only then.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        if (surfaceReady) {
            if (resetDstRect!=null && resetDstRect.contains((int)x, (int)y)) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN)
                    resetPressed = true;
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    resetPressed = false;
                    resetMaxMin();
                }
            } else
                resetPressed = false;

            if (calibDstRect!=null && calibDstRect.contains((int)x, (int)y)) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN)
                    calibPressed = true;
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    calibPressed = false;
                    showCalibDialog();
                }
            } else
                calibPressed = false;

            if (infoDstRect!=null && infoDstRect.contains((int)x, (int)y)) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN)
                    infoPressed = true;
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    infoPressed = false;
                    showInfoDialog();
                }
            } else
                infoPressed = false;
        }
        return false;
    }

    /**
     * The sentinels let the next qualifying reading replace min and max, and lastResetTime holds
     * updates off for 500 ms; the old texts stay on screen until new values arrive.
     */
    public void resetMaxMin() {
        lastResetTime = System.currentTimeMillis();
        minLevelSeen = Integer.MAX_VALUE;
        maxLevelSeen = Integer.MIN_VALUE;
        Logger.log("Startapp will fire? "+(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)+" and "+(System.currentTimeMillis()-prefs.getLong("AD_LAST_TIME", 0L) > 120000L));
    }

    public void showCalibDialog() {
        // Managed dialog: onCreateDialog runs on the first show and onPrepareDialog runs on every
        // show.
        showDialog(DIALOG_CALIB);
    }

    public void showInfoDialog() {
        showDialog(DIALOG_INFO);
    }

    /**
     * Runs on the render thread with the canvas locked. It draws in back-to-front order: the
     * background, the highlight band, the scrolled label list, the gauge, the reset button, the
     * gauge line clipped to the needle, the pointer, the digit texts, then the calibration and
     * info buttons, and it may queue the rate dialog.
     */
    public void drawFrame(Canvas c) {
        c.drawColor (0xff1d1d1d);
        int cWidth, cHeight;
        cWidth = c.getWidth(); cHeight = c.getHeight();

        // Labels are drawn from index 13 down, so label i sits at (13 - i) * lineHeight before the
        // translate; this target puts the current label at 2 * lineHeight, the highlight band.
        // E.g. levelIndex 5, lineHeight 40: target -240, label 5 at 320 - 240 = 80.
        int targetOffset = -(levelLabels.length - (levelIndex + 2) - 1) * lineHeight;
        if (scrollOffset>targetOffset) {
            // Moves a fifth of the remaining distance per frame, at least 1 px; since that step
            // never exceeds the distance, the list lands on the target without overshooting.
            final int delta = Math.max(1, (int)((scrollOffset - targetOffset) * 0.2));
            scrollOffset-=delta;
        } else if (scrollOffset<targetOffset) {
            final int delta = Math.max(1, (int)((targetOffset - scrollOffset) * 0.2));
            scrollOffset+=delta;
        }

        // Drawn before the labels so that the text sits on top of the band.
        c.drawRect(0, highlightY, cWidth, highlightY + lineHeight, highlightPaint);

        c.save();
        c.translate(0, scrollOffset);
        int y = 0;
        for (int i = levelLabels.length - 1; i >= 0; i--) {
            labelPaint.getTextBounds(levelLabels[i], 0, levelLabels[i].length(),
                    textBounds);
            // Subtracting textBounds.top puts the glyph tops at y; adding the descent shifts them
            // down within the line.
            c.drawText(levelLabels[i], cWidth / 2, y - textBounds.top
                            + (int) ((labelPaint.getFontMetrics().descent)),
                    labelPaint);
            y += lineHeight;
        }
        c.restore();

        c.drawBitmap(gaugeBitmap, gaugeSrcRect, gaugeDstRect, bitmapPaint);
        c.drawBitmap(resetPressed?resetPressedBitmap:resetBitmap, resetSrcRect, resetDstRect, bitmapPaint);

        // The needle covers half the remaining angle per frame, and the clamp stops it from
        // passing the target.
        if (targetAngle>needleAngle) {
            needleAngle = (float) (needleAngle+(targetAngle-needleAngle)*0.5);
            if (needleAngle > targetAngle) needleAngle = targetAngle;
        } else if (targetAngle<needleAngle) {
            needleAngle = (float) (needleAngle-(needleAngle-targetAngle)*0.5);
            if (needleAngle < targetAngle) needleAngle = targetAngle;
        }

        // Draw the clip for the gauge line
        final int originX = pointerLeft+pointerWidth/2;
        // The pivot is the bottom centre of the pointer image.
        final int originY= pointerTop + pointerHeight;
        // The path runs bottom-left corner, pivot, a point one canvas height along the needle,
        // top-left corner, so clipping to it shows only the gauge line to the left of the needle.
        // The -90 makes angle 0 point straight up: cos(-90°) = 0 and sin(-90°) = -1.
        needlePath.reset();

        needlePath.moveTo(0, c.getHeight());
        needlePath.lineTo(originX, originY);
        needlePath.lineTo(
                (float)(originX + Math.cos(Math.toRadians(needleAngle-90)) * c.getHeight()),
                (float)(originY + Math.sin(Math.toRadians(needleAngle-90)) * c.getHeight()));
        needlePath.lineTo(0, 0);

        c.save();
        c.clipPath(needlePath);
        c.drawBitmap(guageLineBitmap, guageLineSrcRect, guageLineDstRect, bitmapPaint);
        c.restore();

        // Order matters: scale the image, move it to its place, then rotate about the pivot in
        // canvas coordinates.
        pointerMatrix.reset();
        pointerMatrix.postScale(pointerScale, pointerScale);
        pointerMatrix.postTranslate(pointerLeft, pointerTop);
        pointerMatrix.postRotate(needleAngle, pointerLeft+pointerWidth/2, pointerTop+pointerHeight);
        c.drawBitmap(pointerBitmap, pointerMatrix, bitmapPaint);
        // Min is drawn in blue at the left and max in gold at the right, on the same baseline; the
        // current value is drawn in white at the horizontal centre.
        blueFont.drawText(c, minLevelText, blueTextX, blueTextY, Align.CENTER);
        goldFont.drawText(c, maxLevelText, goldTextX, blueTextY, Align.CENTER);
        whiteFont.drawText(c, currentLevelText, gaugeDstRect.left+cWidth/2, whiteTextY, Align.CENTER);

        c.drawBitmap(calibPressed?calibPressedBitmap:calibBitmap, calibSrcRect, calibDstRect, bitmapPaint);
        c.drawBitmap(infoPressed?infoPressedBitmap:infoBitmap, infoSrcRect, infoDstRect, bitmapPaint);
        // Shown once per resume, 30 s after it and not over the calibration dialog; the flag is
        // cleared first so later frames queue nothing more, and showDialog must run on the UI
        // thread.
        if (showRatePrompt && System.currentTimeMillis()-resumeTime>30000L &&
                (calibDialog==null || !calibDialog.isShowing())) {
            showRatePrompt= false;

            runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    showDialog(DIALOG_RATE);
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.log("surfaceCreated.");
        // running is set before start so the new loop does not exit at once; an existing thread is
        // kept.
        if (renderThread==null) {
            running = true;
            renderThread = new RenderThread();
            renderThread.start();
        }

        surfaceReady = true;
        synchronized (renderThread) {
            renderThread.notify();
        }
        Logger.log("surfaceCreated ended");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so the loop stops locking the canvas; the surface must not be drawn on
        // after this callback returns, hence the join.
        surfaceReady = false;
        if (renderThread!=null) {
            running = false;
            boolean retry = true;
            // Interrupts of the UI thread are swallowed and the join is retried until the render
            // thread has really ended.
            while (retry) {
                try {
                    Logger.log("surfaceDestroyed. Trying to kill");
                    renderThread.join();
                    Logger.log("surfaceDestroyed. OK");
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            renderThread = null;
        }

        // Release the bitmaps
        pointerBitmap = gaugeBitmap = guageLineBitmap = null;
        // A null infoPressedBitmap is what makes the next render thread lay everything out again
        // for the new surface.
        resetBitmap = resetPressedBitmap = calibBitmap = calibPressedBitmap = infoBitmap = infoPressedBitmap = null;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public class RenderThread extends Thread {
        @Override
        public void run() {
            Logger.log("LoopThread in run()");
            while (running) {
                Canvas c = null;
                Logger.log("IN loop. SurfaceCreated="+surfaceReady);
                // When the surface is not ready the loop skips drawing but still paces itself.
                if (surfaceReady) {
                    try {
                        c = surfaceHolder.lockCanvas(null);
    
                        Logger.log("Need to load resources="+(infoPressedBitmap==null));
                        // infoPressedBitmap is the last bitmap assigned in this block, so a
                        // non-null value means every earlier layout step has run.
                        if (infoPressedBitmap == null) {
                            Logger.log("Loading resources...");
                            int w = c.getWidth(), h = c.getHeight();
                            final BitmapFactory.Options opts = new BitmapFactory.Options();
                            // Full-colour decoding with no density scaling, so every size is taken
                            // from the image files and then scaled by the layout below.
                            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            opts.inScaled = false;
                            opts.inDither = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
                                opts.inPreferQualityOverSpeed = true;
    
                            gaugeBitmap = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.gauge, opts);
                            // Set up rectangles:
                            gaugeSrcRect = new Rect(0, 0, gaugeBitmap.getWidth(),
                                    gaugeBitmap.getHeight());
                            // The gauge fills the canvas width and sits on the bottom edge; e.g.
                            // width 1080 and an 800x600 image give a rect from h - 810 to h.
                            int heightRect = scaledHeight(w, gaugeBitmap);
                            gaugeDstRect = new Rect(0, h - heightRect, w, h);
    
                            resetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_reset_idle, opts);
                            resetPressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_reset_pressed, opts);
    
                            resetSrcRect = new Rect(0, 0, resetBitmap.getWidth(), resetBitmap.getHeight());
                            // The reset button uses the same scale factor as the gauge (canvas
                            // width over gauge image width).
                            int scaledWidth = (int) (((float) w / gaugeSrcRect.width()) * resetSrcRect.width());
                            int scaledHeight = scaledHeight(scaledWidth, resetBitmap);
    
                            int rLeft = gaugeDstRect.left + (int) (gaugeDstRect.width() * 0.32125f);
                            int rTop = gaugeDstRect.top + (int) (gaugeDstRect.height() * 0.441505f);
    
                            resetDstRect = new Rect(rLeft, rTop, rLeft + scaledWidth, rTop + scaledHeight);
    
                            headerRect = new Rect(0, 0, w, gaugeDstRect.top + (int) (gaugeDstRect.height() * 0.12106f));
    
                            // Starts at a fifth of the header height; the loop below shrinks it
                            // one pixel at a time until the widest label is narrower than 90% of
                            // the canvas.
                            textSize = headerRect.bottom / 5;
                            labelPaint.setTextSize(textSize);
    
                            int wideIndex = 0, wideWidth = 0;
                            for (int i = 0; i < levelLabels.length; i++) {
                                labelPaint.getTextBounds(levelLabels[i], 0, levelLabels[i].length(), textBounds);
                                if (textBounds.width() > wideWidth) {
                                    wideWidth = textBounds.width();
                                    wideIndex = i;
                                }
                            }
                            if (wideWidth > (w * 0.9)) {
                                do {
                                    labelPaint.setTextSize(--textSize);
                                    labelPaint.getTextBounds(levelLabels[wideIndex], 0, levelLabels[wideIndex].length(), textBounds);
                                } while (textBounds.width() >= (w * 0.9));
                            }
    
                            // One row is the text size plus the font descent; the highlight band
                            // covers the third row.
                            lineHeight = textSize + (int) ((labelPaint.getFontMetrics().descent));
                            highlightY = lineHeight * 2;
                            // Same target formula as drawFrame, so the first frame starts in place
                            // with no scroll.
                            int targetOffset = -(levelLabels.length - (levelIndex + 2) - 1) * lineHeight;
                            scrollOffset = targetOffset;
    
                            try {
                                // The blur radius is a quarter of a row, at least 1; if the filter
                                // cannot be created the band is drawn unblurred.
                                highlightPaint.setMaskFilter(new BlurMaskFilter(Math.max(1, lineHeight / 4), BlurMaskFilter.Blur.NORMAL));
                            } catch (Exception e) {
                            }
    
                            // The digit heights are 11% (min and max) and 15% (current) of the
                            // gauge height; each renderer also gets a tenth of its height.
                            final int blueFontHeight = (int) (0.11f * heightRect);
                            final int whiteFontHeight = (int) (0.15f * heightRect);
                            blueFont = new DigitRenderer(BitmapFactory.decodeResource(getResources(), R.drawable.font_blue, opts),
                                    blueFontWidths, blueFontHeight, (int) (blueFontHeight * 0.1));
                            goldFont = new DigitRenderer(BitmapFactory.decodeResource(getResources(), R.drawable.font_gold, opts),
                                    goldFontWidths, blueFontHeight, (int) (blueFontHeight * 0.1));
                            whiteFont = new DigitRenderer(BitmapFactory.decodeResource(getResources(), R.drawable.font_white, opts),
                                    whiteFontWidths, whiteFontHeight, (int) (whiteFontHeight * 0.1));
                            blueTextY = gaugeDstRect.top + (int) (0.71f * heightRect);
                            whiteTextY = gaugeDstRect.top + (int) (0.79f * heightRect);
                            blueTextX = gaugeDstRect.left + (int) (0.198f * gaugeDstRect.width());
                            goldTextX = gaugeDstRect.left + (int) (0.8125f * gaugeDstRect.width());
    
                            pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pointer, opts);
                            pointerMatrix = new Matrix();
                            // The pointer is scaled to 37.131% of the gauge height; its bottom,
                            // the pivot, lies at 58.69786% of the gauge height and it is centred
                            // horizontally.
                            float targetHeight = (int) (0.37131f * heightRect);
                            pointerScale = targetHeight / pointerBitmap.getHeight();
                            pointerWidth = Math.round(pointerScale * pointerBitmap.getWidth());
                            pointerHeight = (int) targetHeight;
                            pointerLeft = (w-pointerWidth)/2;
                            pointerTop = (int) (gaugeDstRect.top + (int) (0.5869786f*heightRect) - targetHeight);
    
                            // Compute maximum angle
                            float startX = gaugeDstRect.left+gaugeOffsets[0]*gaugeDstRect.width(),
                                    startY = gaugeDstRect.top + gaugeOffsets[1]*heightRect;
                            // The angle from vertical of the line from the pivot to the start
                            // point; onLevelUpdate maps 0 dB to -maxAngle, so the needle starts
                            // there. E.g. dx 300 and dy 300 give 45°.
                            float targetX = w / 2 - startX, targetY = gaugeDstRect.top + 0.5869786f*heightRect - startY;
                            maxAngle = (float) Math.toDegrees(Math.atan(targetX/targetY));
    
                            guageLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guage_line, opts);
                            guageLineSrcRect = new Rect(0, 0, guageLineBitmap.getWidth(), guageLineBitmap.getHeight() );
                            guageLineOrigin = new Point(
                                    gaugeDstRect.left+(int)(guageLineOffsets[0]*gaugeDstRect.width()),
                                    gaugeDstRect.top+(int)(guageLineOffsets[1] * gaugeDstRect.height()));
                            int dstGuageLineR = gaugeDstRect.left+(int)(0.7125f*gaugeDstRect.width());
                            // dstGuageLineR serves as the width added to the origin; the height
                            // follows the image's aspect ratio.
                            int dstGuageLineB = scaledHeight(dstGuageLineR, guageLineBitmap);
    
                            // Top left corner is the gauge line origin
                            guageLineDstRect = new Rect(guageLineOrigin.x, guageLineOrigin.y,
                                    dstGuageLineR + guageLineOrigin.x, dstGuageLineB+guageLineOrigin.y);
    
                            calibBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.calibration, opts);
                            calibPressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.calibration_pressed, opts);
                            calibSrcRect = new Rect(0, 0, calibBitmap.getWidth(), calibBitmap.getHeight());
                            int dLeft = gaugeDstRect.left+(int)(gaugeDstRect.width()*calibOffsets[0]);
                            int dTop = gaugeDstRect.top+(int)(gaugeDstRect.height()*calibOffsets[1]);
    
                            // The button is 13.75% of the gauge width wide, with the height taken
                            // from its aspect ratio.
                            int dWidth = (int) (gaugeDstRect.width()*0.1375f);
                            int dHeight = scaledHeight(dWidth, calibBitmap);
                            calibDstRect = new Rect(dLeft, dTop, dLeft+dWidth, dTop+dHeight);
    
                            infoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info, opts);
                            infoPressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_pressed, opts);
                            infoSrcRect = new Rect(0, 0, infoBitmap.getWidth(), infoBitmap.getHeight());
                            dLeft = gaugeDstRect.left+(int)(gaugeDstRect.width()*infoOffsets[0]);
                            dTop = gaugeDstRect.top+(int)(gaugeDstRect.height()*infoOffsets[1]);
    
                            // The info button is 15.125% of the gauge width wide.
                            dWidth = (int) (gaugeDstRect.width()*0.15125f);
                            dHeight = scaledHeight(dWidth, infoBitmap);
                            infoDstRect = new Rect(dLeft, dTop, dLeft+dWidth, dTop+dHeight);
    
                            Logger.log("Loading resources ended...");
                        }
    
                        // Holds the holder's lock while drawing; the finally block posts the
                        // canvas even if drawing throws.
                        if (c != null)
                            synchronized (surfaceHolder) {
                                drawFrame(c);
                            }
                    } finally {
                        if (c != null)
                            surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
                long ct = System.currentTimeMillis();
                if (frameStartTime==Long.MIN_VALUE) {
                    frameStartTime = ct;
                } else {
                    // Aims at 35 ms per iteration: e.g. work that took 10 ms is followed by a 25
                    // ms sleep. Slower frames get no catch-up, though on API 23 and up a 5 ms
                    // sleep still follows.
                    if ((ct - frameStartTime) < 35L) {
                        try {
                            Thread.sleep(35L - (ct - frameStartTime));
                        } catch (InterruptedException e) {
    
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
    
                            }
                        }
                    }
                    frameStartTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Takes the clamped calibrated and raw dB values (0..140) and updates everything drawFrame and
     * the watch sync read.
     */
    private void onLevelUpdate(double calibrated, double raw) {
        int level = (int) Math.round(calibrated);
        boolean stateChanged = false;
        // The text and needle target change only when the level differs from the one shown, and
        // at most once every 250 ms.
        if (!currentLevelText.equals("" + level) && System.currentTimeMillis()-lastLevelTime>250) {
            lastLevelTime = System.currentTimeMillis();
            currentLevelText = "" + level;
            stateChanged = true;
            // Maps 0..140 dB linearly onto -maxAngle..+maxAngle, with 70 dB pointing straight up;
            // e.g. maxAngle 60 and level 35 give -30.
            targetAngle = -(maxAngle*(70-level))/70;
            // On the first reading the needle jumps to its target instead of easing from the
            // sentinel.
            if (needleAngle==Float.MIN_VALUE) {
                needleAngle=targetAngle;
            }
        }
        currentLevel = level;
        // Kept for the calibration dialog's "raw + calibration" text.
        rawLevel = (int) Math.round(raw);
        if (System.currentTimeMillis()-lastResetTime>500) {
            // Readings of 0 dB never become the minimum, and min and max each change at most every
            // 250 ms.
            if (minLevelSeen > currentLevel && currentLevel > 0 && System.currentTimeMillis()-lastMinUpdate>250) {
                lastMinUpdate = System.currentTimeMillis();
                minLevelSeen = currentLevel;
                minLevelText = "" + currentLevel;
                stateChanged = true;
            }
            if (maxLevelSeen < currentLevel && System.currentTimeMillis()-lastMaxUpdate>250) {
                lastMaxUpdate = System.currentTimeMillis();
                maxLevelSeen = currentLevel;
                maxLevelText = "" + currentLevel;
                stateChanged = true;
            }
        }

        if (stateChanged && wearSync!=null) {
            // The sentinels are sent as 0, meaning no value seen yet.
            wearSync.sendState(currentLevel,maxLevelSeen == Integer.MIN_VALUE?0:maxLevelSeen,
                    minLevelSeen==Integer.MAX_VALUE?0:minLevelSeen);
        }
        // The decade minus one, plus one when the remainder is above 5, clamped to 0..13: 57 dB
        // gives 1 + 4 = 5 ("60dB"), while 45 dB gives 0 + 3 = 3 ("40dB").
        levelIndex = Math.min(Math.max(0, ((calibrated%10 > 5 ? 1 : 0) + (((int) (calibrated / 10)) - 1))), levelLabels.length - 1);

        if (calibDialog!=null && calibDialog.isShowing()) {
            // The dialog text is refreshed at most every 500 ms while the dialog is showing.
            if (System.currentTimeMillis()-lastDialogUpdate>500) {
                lastDialogUpdate = System.currentTimeMillis();
                updateCalibText();
            }
        }
    }

    private long lastDialogUpdate = 0;
    /**
     * Each buffer contributes 10% to the moving average; the two scales are applied together as
     * one factor of about 0.8784.
     */
    double smoothedPower = 0, smoothingFactor = 0.9, powerScale = 2500 / Math.pow(10, 4.5), rmsScale = 100.0/9;
    /**
     * Each square of a short fits in an int before it is added to the double sum. E.g. a smoothed
     * RMS of 1000 gives 20 * log10(878.4) ≈ 58.87, plus a device offset of 6 ≈ 64.9 dB.
     */
    public void onAudioSamples(short[] buffer) {
        double rms = 0;
        for (int i = 0; i < buffer.length; i++) {
            rms += buffer[i] * buffer[i];
        }
        rms = Math.sqrt(rms / buffer.length);
        // smoothedPower holds an exponential moving average of the RMS amplitude, not of the
        // squared values.
        smoothedPower = smoothingFactor * smoothedPower + (1 - smoothingFactor) * rms;

        double raw = 20 * Math.log10(smoothedPower * powerScale * rmsScale) + deviceOffset;
        // Derived from the unclamped raw value, then clamped on its own; an RMS of 0 gives
        // -Infinity, which both clamps turn into 0.
        double calibrated = raw + calibValue;
        if (raw < 0) {
            raw = 0;
        } else if (raw > 140) {
            raw = 140;
        }

        if (calibrated < 0) {
            calibrated = 0;
        } else if (calibrated > 140) {
            calibrated = 140;
        }
        onLevelUpdate(calibrated, raw);
    }

    private boolean earthquakeRunning = true;
    EarthquakeThread earthquakeThread;

    /**
     * Every 5 s it posts work to the main thread; the catch around the sleep is what lets an
     * interrupt fall through to the flag check.
     */
    public class EarthquakeThread extends Thread {
        @Override
        public void run() {
            earthquakeRunning = true;
            while (earthquakeRunning) {
                try {
                    sleep(5000);
                    // Every 5 s, while resumed, one random view from otherGamesIds gets the
                    // earthquake animation if it is visible.
                    handler.post(new Runnable() {
                        public void run() {
                            if (resumed) {
                                Random r = new Random();
                                // One of the otherGamesIds views is picked at random, and the
                                // animation runs only if that view is visible.
                                int trembleIndex = r.nextInt(otherGamesIds.length);
                                View counterView = findViewById(otherGamesIds[trembleIndex]);
                                if (counterView != null
                                        && counterView.getVisibility() == View.VISIBLE) {
                                    counterView.startAnimation(AnimationUtils
                                            .loadAnimation(MainActivity.this,
                                                    R.anim.earthquake));
                                }
                            }
                        }
                    });
                } catch (Exception ie) {}
            }
        }
    }

    private AudioRecorder recorder;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_CALIB = 1, DIALOG_RATE = 2, DIALOG_INFO = 3;
    AlertDialog calibDialog;
    private Bitmap gaugeBitmap,
            pointerBitmap, guageLineBitmap;
    DigitRenderer blueFont, goldFont, whiteFont;

    private TextView calibFunctionText, calibValueText;
    private Button calibMinusButton, calibPlusButton;
    private Rect gaugeSrcRect, gaugeDstRect, guageLineSrcRect, guageLineDstRect, calibSrcRect, calibDstRect, infoSrcRect, infoDstRect;

    private Bitmap calibBitmap, calibPressedBitmap,
            infoBitmap, infoPressedBitmap;

    private Bitmap resetBitmap, resetPressedBitmap;
    private Rect resetSrcRect, resetDstRect;
    /**
     * Text anchors computed during layout; min and max share the blueTextY baseline.
     */
    int blueTextY, blueTextX, goldTextX, whiteTextY;

    /**
     * Set by onTouchEvent on the UI thread and read by drawFrame to choose the pressed or idle
     * bitmap.
     */
    private boolean resetPressed, calibPressed, infoPressed;

    /**
     * The buttons keep calibValue within -30..30; rawLevel is the rounded uncalibrated reading.
     */
    int calibValue = 0, rawLevel;

    /**
     * Added to every raw dB value in onAudioSamples.
     */
    int deviceOffset;

    /**
     * Joined into the key string by buildKey.
     */
    private final static int[] keyCodes = new int[] {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    /**
     * Encoded substrings: each one is decrypted with the key and searched for in Build.MODEL
     * (model lists) or in the lowercased Build.MANUFACTURER (manufacturer lists).
     */
    private final static String[] modelListA = new String[]{"ICw9Qy1YUUE=","IC44PTEjIlk2NTtC","ICg9QylUVE0=","ID89QyhaV0Q=","NDtYJ11dUA==","NDtYJ11YVQ==",
            "ICg9Qy1eVkMo","ICw9Qy1YVkE=","ICg9QzBUXE0=","ID89QyhaVEQ=","ICg9Qy1aUUM=","NDtYJ11eVQ==","ICcjQyFfVEQ=","ICw9QzZYVkQ=","ICcjQyFfUEQ=",
            "NDtYIFNcVQ==","ICg9Qy1eVEM=","ICw9Qy1bVUE=","ICcjQyFfUEQ=","ICcjQyFcU0Q=","ICg9Qy1aVEM=","NDtYIFNdVUQ=","ID89QyhUVUQ=","ICg9QzBVXU0="},
            modelListB = new String[]{"ICg9QzBUXU0=","ID89QyBaVEQ=","NDtYJ11cVUQ=","NDtYJ11fVEQ=","NDtYJ11eVUE="},modelListC = new String[]{"ICJYKV1fVTI=","ICJYKV1fVT0=","ICJYKV1fVSA=",
            "ICJYKV1fUDI=","ICJYKV1fUD0="}, modelListD = new String[]{"NFZFXg=="},manufacturerListA = new String[]{"AA4YHREDAg=="},
            modelListE = new String[]{"NDtYPVNeXEQi"},modelListF = new String[]{"PQoNGxc="},manufacturerListB = new String[]{"Hwg="},
            modelListG = new String[]{"PyhYKldfVRo="}, modelListH = new String[]{"PCEwTjAiMDct"},modelListI = new String[]{"PyhYK1FcVQ=="};

    // True if s contains any decoded entry of tab
    private static boolean containsAny (String s, String[] tab, String key) {
        // Stops at the first match; an empty table gives false, and the entries are decrypted
        // again on every call.
        boolean ret = false;
        for (int i=0;i<tab.length && !ret;i++) {
            ret |= s.contains(XorCodec.decrypt(tab[i], key));
        }
        return ret;
    }

    // Device-specific offset applied to the measured level
    public static int deviceCalibration (int offset) {
        String key = buildKey();
        String manufacturer = Build.MANUFACTURER.toLowerCase(), model = Build.MODEL;
        // Default when nothing matches, e.g. 10 becomes 6.
        int deviceOffset = offset-4;
        // The manufacturer decides which model lists apply, tried in order with the first match
        // winning; a matching manufacturer whose model matches no list keeps the default.
        // modelListF is checked under both manufacturers.
        if (containsAny(manufacturer, manufacturerListA, key)) {
            if (containsAny(model, modelListA, key)) {
                deviceOffset = offset+5;
            } else if (containsAny(model, modelListB, key)) {
                deviceOffset = offset+7;
            } else if (containsAny(model, modelListC, key)) {
                deviceOffset = offset-3;
            } else if (containsAny(model, modelListD, key)) {
                deviceOffset = offset-1;
            } else if (containsAny(model, modelListE, key)) {
                deviceOffset = offset+2;
            } else if (containsAny(model, modelListF, key)) {
                deviceOffset = offset+3;
            }
        } else if (containsAny(manufacturer, manufacturerListB, key)) {
            if (containsAny(model, modelListG, key)) {
                // Gives the same value as the default.
                deviceOffset = offset-4;
            } else if (containsAny(model, modelListF, key)) {
                deviceOffset = offset+3;
            }
        } else if (containsAny(model, modelListH, key)) {
            deviceOffset = offset-2;
        } else if (containsAny(model, modelListI, key)) {
            deviceOffset = offset+1;
        }
        return deviceOffset;
    }

    public void showMicError () {
        // Posts to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this,R.string.microphone_error,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reset and reused on each frame, so no path is allocated per frame.
     */
    Path needlePath = new Path();

    /**
     * Float.MIN_VALUE is a sentinel compared exactly in onLevelUpdate to detect the first reading.
     */
    float needleAngle=Float.MIN_VALUE;
    float pointerScale;
    int pointerLeft, pointerTop, pointerWidth, pointerHeight;
    private Matrix pointerMatrix;
    /**
     * maxAngle comes from layout on the render thread; targetAngle comes from onLevelUpdate.
     */
    float maxAngle, targetAngle;
    Point guageLineOrigin;
}
