/*
 * Provides a live wallpaper that shows one drawable bitmap scaled to fill the surface. The engine
 * stores the surface size and reloads the bitmap when that size changes. It draws a single frame
 * when the bitmap loads and whenever the wallpaper becomes visible, and drops the bitmap when the
 * surface is destroyed. Drawing and loading share a lock so a frame never uses a bitmap while it
 * is being replaced. There is no animation loop.
 */
package com.caltaro.soundmeterhd;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class SoundWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	private class WallpaperEngine extends Engine {

		private Bitmap wallpaper;
		private Paint paint = new Paint();
		/**
		 * Guards the wallpaper field between loadWallpaper and drawFrame.
		 */
		private Object lock = new Object();
		private int viewWidth;
		private int viewHeight;
		private int resId;

		public WallpaperEngine() {
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(10f);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Hiding draws nothing, and showing redraws the last loaded bitmap.
			if (visible)
				drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Releasing the bitmap lets it be collected; a later onSurfaceChanged finds it null
			// and reloads it.
			wallpaper = null;
			System.gc();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// The size is stored first because loadWallpaper scales to these fields. A bitmap that
			// is already loaded is kept until the size changes.
			this.viewWidth = width;
			this.viewHeight = height;
			if (this.wallpaper == null || this.wallpaper.getWidth() != width || this.wallpaper.getHeight() != height)
				loadWallpaper(resId);
			super.onSurfaceChanged(holder, format, width, height);
		}

		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas can return null when the surface is not ready, in which case nothing
				// is drawn and the unlock is skipped.
				c = holder.lockCanvas();
				synchronized (lock) {
					if (c != null && this.wallpaper != null)
						c.drawBitmap(this.wallpaper, 0, 0, this.paint);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}

		private void loadWallpaper(int resId) {
			synchronized (lock) {
				// Scales to the size stored by onSurfaceChanged.
				this.wallpaper = loadScaledBitmap(getResources(), R.drawable.wall, viewWidth, viewHeight);
			}
			// Called outside the lock, since drawFrame takes the lock itself.
			drawFrame();
		}
	}

	/**
	 * Decodes at a reduced resolution first to save memory, then stretches to exactly the
	 * requested size, so the aspect ratio may change.
	 */
	public static Bitmap loadScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		Bitmap bitmapScaled = decodeSampledBitmap(res, resId, reqWidth, reqHeight);
		return Bitmap.createScaledBitmap(bitmapScaled, reqWidth, reqHeight, true);
	}

	private static Bitmap decodeSampledBitmap(Resources res, int resId,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this only fills outWidth and outHeight and allocates no
		// pixels.
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Divides the image's shorter side by the matching requested side. For a 2000x1000 image and a
	 * 500x400 request this gives round(1000 / 400) = 3, which the decoder rounds down to the power
	 * of two 2, yielding 1000x500. A result of 0 is treated by the decoder as 1.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / reqHeight);
			} else {
				inSampleSize = Math.round((float) width / reqWidth);
			}
		}
		return inSampleSize;
	}
}
