package com.sellenor.afriquelive.uiutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes bitmaps from files, streams and URLs at a size close to a target box, and scales them
 * to that box. CROP fills the box and cuts the overflow around the centre; FIT keeps the whole
 * picture inside the box. Used by DeepImageLoader and uiutils.lib.ImageLoader (imported there).
 */
public class ScalingUtilities {

	public static enum ScalingLogic {
		CROP, FIT
	}

	/**
	 * Connect and read timeout for downloads, in milliseconds.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Decodes the stream with a sample size matching dstWidth x dstHeight. With ignoreSmall false,
	 * a picture smaller than the box on both sides is scaled up to fit it. Null when the data is
	 * not an image.
	 */
	public static Bitmap decodeResource(InputStream in, int dstWidth, int dstHeight, boolean ignoreSmall) {
		if (in == null) {
			return null;
		}
		byte[] data;
		try {
			// Read fully into memory so the bytes can be decoded twice, once for bounds and once
			// for pixels. The whole body is held at once.
			data = readAll(in);
		} catch (IOException e) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Bounds of 0 or less mean the data is not a decodable image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		// Always CROP here: integer division floors, so both decoded sides stay at least the box
		// when the source is that large.
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight,
				dstWidth, dstHeight, ScalingLogic.CROP);
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// The scale-up, when done, uses FIT.
		return scaleUpSmall(b, dstWidth, dstHeight, ScalingLogic.FIT, ignoreSmall);
	}

	/**
	 * Same as the stream variant for a file on disk; the sample size follows scalingLogic. Null
	 * when the file is missing or not an image.
	 */
	public static Bitmap decodeResource(File f, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic, boolean ignoreSmall) {
		// A missing file reads as not cached.
		if (f == null || !f.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight,
				dstWidth, dstHeight, scalingLogic);
		Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		return scaleUpSmall(b, dstWidth, dstHeight, scalingLogic, ignoreSmall);
	}

	/**
	 * Downloads url and decodes it like decodeResource(InputStream, ...). Null on any network
	 * error.
	 */
	public static Bitmap decodeUrlResource(String url, int dstWidth, int dstHeight, boolean ignoreSmall) {
		if (url == null || url.equals("")) {
			return null;
		}
		InputStream in = null;
		try {
			in = open(url);
			return decodeResource(in, dstWidth, dstHeight, ignoreSmall);
		} catch (Exception e) {
			// Any failure, including a malformed url or an HTTP error status, gives null.
			return null;
		} finally {
			// Closed whether decoding succeeded or not.
			close(in);
		}
	}

	/**
	 * Reads only the image bounds at url. Returns them (outWidth/outHeight) when the image is at
	 * least minWidth x minHeight, otherwise null; null too when the url cannot be read.
	 */
	public static BitmapFactory.Options probeResource(String url, int minWidth, int minHeight) {
		if (url == null || url.equals("")) {
			return null;
		}
		InputStream in = null;
		try {
			in = open(url);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// No pixel memory is allocated; only outWidth and outHeight are filled, and they are
			// -1 if the stream cannot be decoded.
			BitmapFactory.decodeStream(in, null, options);
			// The > 0 checks matter when minWidth or minHeight is 0 or less, so an unreadable
			// stream still gives null.
			if (options.outWidth >= minWidth && options.outHeight >= minHeight
					&& options.outWidth > 0 && options.outHeight > 0) {
				return options;
			}
		} catch (Exception e) {
		} finally {
			close(in);
		}
		return null;
	}

	/**
	 * Returns a new bitmap of the source scaled to dstWidth x dstHeight (CROP) or to the largest
	 * size with the source's aspect ratio that fits in it (FIT). The source is not recycled.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		if (unscaledBitmap == null) {
			return null;
		}
		int srcWidth = unscaledBitmap.getWidth();
		int srcHeight = unscaledBitmap.getHeight();
		Rect srcRect = calculateSrcRect(srcWidth, srcHeight, dstWidth, dstHeight, scalingLogic);
		Rect dstRect = calculateDstRect(srcWidth, srcHeight, dstWidth, dstHeight, scalingLogic);
		// Always ARGB_8888, whatever the source's config.
		Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		// Filtering smooths the scaled pixels.
		canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}

	private static Bitmap scaleUpSmall(Bitmap b, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic, boolean ignoreSmall) {
		if (b == null || ignoreSmall) {
			return b;
		}
		// Only when smaller on both sides; a picture short on one side only is returned as is.
		if (b.getWidth() < dstWidth && b.getHeight() < dstHeight) {
			Bitmap scaled = createScaledBitmap(b, dstWidth, dstHeight, scalingLogic);
			b.recycle();
			return scaled;
		}
		return b;
	}

	private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		// A box of 0 or less decodes at full size.
		if (dstWidth <= 0 || dstHeight <= 0) {
			return 1;
		}
		float srcAspect = (float) srcWidth / (float) srcHeight;
		float dstAspect = (float) dstWidth / (float) dstHeight;
		int sample;
		// FIT must bring the larger relative side into the box; CROP only needs the smaller one to
		// stay at least as big as the box.
		if ((scalingLogic == ScalingLogic.FIT) == (srcAspect > dstAspect)) {
			// For example, FIT of 1000 x 500 into 130 x 130: 1000 / 130 = 7, which the decoder
			// rounds down to the power of two 4, giving 250 x 125.
			sample = srcWidth / dstWidth;
		} else {
			// For example, CROP of 1000 x 500 into 130 x 130: 500 / 130 = 3, used as 2, giving 500
			// x 250.
			sample = srcHeight / dstHeight;
		}
		// Never below 1, which means full size.
		return Math.max(1, sample);
	}

	private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingLogic.CROP && dstWidth > 0 && dstHeight > 0) {
			float srcAspect = (float) srcWidth / (float) srcHeight;
			float dstAspect = (float) dstWidth / (float) dstHeight;
			if (srcAspect > dstAspect) {
				// Source wider than the box: keep the full height and cut the sides. For example,
				// 400 x 200 into 130 x 130 keeps x 100 to 300.
				int srcRectWidth = (int) (srcHeight * dstAspect);
				int srcRectLeft = (srcWidth - srcRectWidth) / 2;
				return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
			} else {
				// Source taller than the box, or the same shape: keep the full width and cut top
				// and bottom equally.
				int srcRectHeight = (int) (srcWidth / dstAspect);
				int srcRectTop = (srcHeight - srcRectHeight) / 2;
				return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
			}
		}
		// FIT or an empty box uses the whole source.
		return new Rect(0, 0, srcWidth, srcHeight);
	}

	private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingLogic.FIT && srcWidth > 0 && srcHeight > 0) {
			float srcAspect = (float) srcWidth / (float) srcHeight;
			float dstAspect = (float) dstWidth / (float) dstHeight;
			if (srcAspect > dstAspect) {
				// For example, 250 x 125 into 130 x 130 gives 130 x 65. At least 1 pixel, so a
				// very thin strip still gets a valid bitmap.
				return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
			} else {
				return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
			}
		}
		// CROP fills the whole box; calculateSrcRect has already cut the source to the box's
		// aspect ratio.
		return new Rect(0, 0, dstWidth, dstHeight);
	}

	private static InputStream open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// HttpURLConnection follows redirects only within the same protocol, not from http to
		// https or back.
		conn.setInstanceFollowRedirects(true);
		// An HTTP error status throws an IOException here.
		return conn.getInputStream();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				// A close error is ignored, so it never replaces the result.
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
