package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.sellenor.afriquelive.uiutils.ScalingUtilities.ScalingLogic;
import com.sellenor.afriquelive.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/***
 * 
 * Loads small pictures (station logos, flags, avatars) by URL into ImageViews. Bitmaps are kept
 * in the memory cache shared with DeepImageLoader and on disk under the URL's hashCode name in
 * the app image directory, the directory FeedAgent uploads the avatar from.
 */
public class ImageLoader {

	private final static String TAG = ImageLoader.class.getName();

	/**
	 * Static and keyed by Utils.getSHA1(url), so every ImageLoader sees the same entries whatever
	 * its box size.
	 */
	private static ConcurrentHashMap<String, Bitmap> cache = DeepImageLoader.getCache();

	/** Download threads are daemons, so a pending download never keeps the process alive. */
	private static ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// At most three pool threads run downloads; further urls wait in the queue.
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			// Below normal priority, so downloads yield to the UI thread.
			t.setPriority(Thread.NORM_PRIORITY - 1);
			return t;
		}
	});

	private Context ctxt;
	private File cacheDir;
	/**
	 * 0 means no default picture: the view keeps what it shows until the load ends.
	 */
	int stub_id = 0;

	/**
	 * Target box in pixels, 130 x 130 unless set. Truncated to int where used.
	 */
	float max_width = 130;
	float max_height = 130;

	public ImageLoader(Context context) {
		this(context, 0);
	}

	public ImageLoader(Context context, int stub) {
		ctxt = context;
		stub_id = stub;

		/** Same directory as FeedAgent.postAvatar */
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"data/africalive");
		else
			cacheDir = context.getCacheDir();
		// If the directory cannot be made, saveCompressBitmap returns null instead of writing.
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/**
	 * Affects later loads only. A url already cached is served at its cached size, since the key
	 * holds no size.
	 */
	public void setMax_width(float max_width) {
		this.max_width = max_width;
	}

	public void setMax_height(float max_height) {
		this.max_height = max_height;
	}

	public static void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
		com.sellenor.afriquelive.uiutils.lib.ImageLoader.setImageBitmapWithFade(imageView, bitmap);
	}

	/**
	 * Shows the cached bitmap at once; otherwise shows the default picture and loads url in the
	 * background. The result is shown only if the view's tag is unset or still equals url, so a
	 * recycled row does not get another row's picture. activity may be null.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// Runs on the caller's thread and may read the disk file.
		Bitmap b = getCachedBitmap(url);
		if (b != null) {
			imageView.setImageBitmap(b);
			return;
		}
		if (stub_id != 0) {
			imageView.setImageResource(stub_id);
		}
		// Checked after the stub, so a missing url still shows the default picture.
		if (url == null || url.equals("")) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url);
				// A failed load leaves the default picture in place.
				if (bmp == null) {
					return;
				}
				Runnable display = new Runnable() {
					@Override
					public void run() {
						// The tag is read on the UI thread just before setting, so a row rebound
						// meanwhile to another url is left alone.
						Object tag = imageView.getTag();
						if (tag == null || url.equals(tag)) {
							imageView.setImageBitmap(bmp);
						}
					}
				};
				if (activity != null) {
					activity.runOnUiThread(display);
				} else {
					imageView.post(display);
				}
			}
		});
	}

	/**
	 * The cached picture of url (memory, then disk), or null when it has not been loaded yet.
	 * Nothing is downloaded here.
	 */
	public Drawable getDrawableFromUrl(String url) {
		Bitmap b = getCachedBitmap(url);
		if (b == null) {
			return null;
		}
		// A new drawable each call, wrapping the cached bitmap.
		return new BitmapDrawable(ctxt.getResources(), b);
	}

	/**
	 * The cached picture of url, or the default picture when it is not cached.
	 */
	public Drawable getUrlDrawable(String url) {
		Drawable d = getDrawableFromUrl(url);
		// Still null when stub_id is 0.
		if (d == null && stub_id != 0) {
			d = ContextCompat.getDrawable(ctxt, stub_id);
		}
		return d;
	}

	/**
	 * Decodes a local picture file (e.g. a picked avatar), centre-cropped to the maximum size.
	 */
	public Bitmap getLocalUrlBitmap(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		// ignoreSmall is true, so a small picture is not scaled up before the crop.
		Bitmap original = ScalingUtilities.decodeResource(new File(path), (int) max_width,
				(int) max_height, ScalingLogic.CROP, true);
		if (original == null) {
			return null;
		}
		// For example, a 400 x 200 photo with a 130 box: the centre 200 x 200 part, x 100 to 300,
		// is drawn at 130 x 130.
		Bitmap b = ScalingUtilities.createScaledBitmap(original, (int) max_width,
				(int) max_height, ScalingLogic.CROP);
		// createScaledBitmap always draws into a new bitmap, so the original is no longer needed.
		original.recycle();
		return b;
	}

	/**
	 * Replaces the bitmap kept in memory for url, so views loading url show bmp.
	 */
	public void updateCacheBitmap(String url, Bitmap bmp) {
		// Only memory changes; the disk file under the url's hashCode keeps the old picture.
		String key = Utils.getSHA1(url);
		if (key == null || bmp == null) {
			return;
		}
		cache.put(key, bmp);
	}

	/**
	 * Writes bmp as PNG under name in the image directory. Returns the file, or null when nothing
	 * was written.
	 */
	public File saveCompressBitmap(Bitmap bmp, String name) {
		if (bmp == null || name == null || name.equals("")) {
			return null;
		}
		File f = new File(cacheDir, name);
		try {
			// Written aside and renamed, so a reader on another thread never sees half a file.
			File part = new File(cacheDir, name + ".part");
			OutputStream outStream = new FileOutputStream(part);
			// PNG is lossless; the quality value 100 is ignored for it.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
			part.renameTo(f);
			return f;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The drawable resId cropped to a circle; size > 0 first scales it to size x size, -1 keeps
	 * its own size.
	 */
	public Bitmap getRoundedShapeFromResource(int resId, int size) {
		Bitmap src = BitmapFactory.decodeResource(ctxt.getResources(), resId);
		if (src == null) {
			return null;
		}
		// Any size of 0 or less keeps the decoded size.
		if (size > 0) {
			Bitmap scaled = ScalingUtilities.createScaledBitmap(src, size, size, ScalingLogic.CROP);
			src.recycle();
			src = scaled;
		}
		// The smaller side sets the diameter. For example, 120 x 80 gives an 80-pixel circle cut
		// from x 20 to 100.
		int d = Math.min(src.getWidth(), src.getHeight());
		Bitmap target = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(d / 2f, d / 2f, d / 2f, paint);
		// SRC_IN keeps picture pixels only where the circle was drawn, so the circle must be drawn
		// first and the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (src.getWidth() - d) / 2;
		int top = (src.getHeight() - d) / 2;
		canvas.drawBitmap(src, new Rect(left, top, left + d, top + d), new Rect(0, 0, d, d), paint);
		return target;
	}

	private Bitmap getCachedBitmap(String url) {
		String key = Utils.getSHA1(url);
		if (key == null) {
			return null;
		}
		Bitmap b = cache.get(key);
		if (b != null) {
			return b;
		}
		// Disk name is url.hashCode() and memory key is the SHA-1; both must match what getBitmap
		// writes.
		b = decodeFile(new File(cacheDir, String.valueOf(url.hashCode())));
		if (b != null) {
			// Kept in memory so the next call skips the disk.
			cache.put(key, b);
		}
		return b;
	}

	/**
	 * Memory, then disk, then download (saved to disk at the decoded size, scaled to fit the
	 * maximum size in memory).
	 */
	private Bitmap getBitmap(String url) {
		Bitmap b = getCachedBitmap(url);
		if (b != null) {
			return b;
		}
		// Offline: memory and disk have already missed, so null is returned without trying the
		// network.
		if (!Utils.isConnected(ctxt)) {
			return null;
		}
		// ignoreSmall is true, so small pictures are saved at their own size.
		Bitmap original = ScalingUtilities.decodeUrlResource(url, (int) max_width,
				(int) max_height, true);
		if (original == null) {
			return null;
		}
		// Saved before scaling, so the disk keeps the decoded size and another loader with a
		// different box rescales from the file.
		saveCompressBitmap(original, String.valueOf(url.hashCode()));
		b = ScalingUtilities.createScaledBitmap(original, (int) max_width, (int) max_height,
				ScalingLogic.FIT);
		original.recycle();
		cache.put(Utils.getSHA1(url), b);
		return b;
	}

	private Bitmap decodeFile(File f) {
		// Sample size chosen for FIT, so the decode stays at least the box on its longer relative
		// side before scaling down.
		Bitmap original = ScalingUtilities.decodeResource(f, (int) max_width, (int) max_height,
				ScalingLogic.FIT, true);
		if (original == null) {
			return null;
		}
		Bitmap b = ScalingUtilities.createScaledBitmap(original, (int) max_width,
				(int) max_height, ScalingLogic.FIT);
		original.recycle();
		return b;
	}
}
