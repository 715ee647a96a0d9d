/*
 * Robolectric test of SoundWallpaperService. It first reads the manifest's declaration of the
 * service (BIND_WALLPAPER permission and wallpaper metadata), then drives the engine by hand. A
 * BaseSurfaceHolder subclass hands out one bitmap-backed canvas and counts posts, and it is
 * planted in the engine's private mSurfaceHolder field so the engine draws into it. Size changes,
 * visibility changes and surface destruction are then called in order. After each step the test
 * checks how many frames posted, which sample size and scale the canvas history records, and
 * whether the decoded bitmap field was reused or replaced.
 */
package com.caltaro.soundmeterhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

/** The live wallpaper draws the wall image at the surface's size. */
@RunWith(RobolectricTestRunner.class)
public class SoundWallpaperServiceTest {
    @Test
    public void wallpaperIsScaledToTheSurfaceAndDrawnWhenVisible() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is found by the wallpaper interface action within this package; get(0)
        // requires at least one such declaration.
        ServiceInfo declared = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(SoundWallpaperService.class.getName(), declared.name);
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, declared.permission);
        assertEquals(R.xml.wallpaper, declared.metaData.getInt(WallpaperService.SERVICE_META_DATA));

        WallpaperService.Engine engine = Robolectric.setupService(SoundWallpaperService.class).onCreateEngine();
        // What the wallpaper host gives the engine: a surface whose canvas is drawn on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888));
        AtomicInteger posted = new AtomicInteger();
        BaseSurfaceHolder holder = new BaseSurfaceHolder() {
            @Override
            public void onUpdateSurface() {
            }

            @Override
            public void onRelayoutContainer() {
            }

            @Override
            public boolean onAllowLockCanvas() {
                return true;
            }

            @Override
            public boolean isCreating() {
                return false;
            }

            @Override
            public void setKeepScreenOn(boolean screenOn) {
            }

            @Override
            public Canvas lockCanvas() {
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas c) {
                posted.incrementAndGet();
            }
        };
        // The engine's own holder is replaced through reflection, so every lockCanvas it makes
        // returns the test canvas and every post bumps the counter.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mSurfaceHolder", holder);

        // The 480x800 image is sampled at 1/round(480/300) and scaled to exactly the surface size.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 300, 500);
        // A size change draws exactly one frame.
        assertEquals(1, posted.get());
        assertTrue(shadowOf(canvas).getDescription().contains("drawable/wall with options inSampleSize=2 scaled to 300 x 500"));
        engine.onVisibilityChanged(true);
        // Becoming visible draws one more frame; becoming hidden draws none, so the count stays at
        // 2.
        assertEquals(2, posted.get());
        engine.onVisibilityChanged(false);
        assertEquals(2, posted.get());

        // A new size loads the image again at that size. It is then kept at the same size, until
        // the surface is destroyed.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 120, 200);
        // Here 480/120 is 4, so the sample size becomes 4, where 300 gave 1.6, rounded to 2.
        assertTrue(shadowOf(canvas).getDescription().contains("drawable/wall with options inSampleSize=4 scaled to 120 x 200"));
        Bitmap loaded = ReflectionHelpers.getField(engine, "wallpaper");
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 120, 200);
        // assertSame shows that an unchanged size reuses the bitmap object instead of decoding it
        // again.
        assertSame(loaded, ReflectionHelpers.getField(engine, "wallpaper"));
        engine.onSurfaceDestroyed(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 120, 200);
        // After destruction, the same 120 x 200 size yields a different bitmap object.
        assertNotSame(loaded, ReflectionHelpers.getField(engine, "wallpaper"));
    }
}
