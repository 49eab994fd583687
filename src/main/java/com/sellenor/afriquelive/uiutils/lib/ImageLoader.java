/*
 * Finds, downloads, caches and shows images for a news feed: plain image URLs, lead images chosen
 * by scraping an article's HTML, and site favicons. A request placed on one of the three queues is
 * taken by that queue's loader thread and handed to an AsyncTask or a plain thread. That task
 * calls getBitmap, getBitmapFromArticle or getFavIcon, each of which tries disk, then checks
 * Settings and connectivity, then downloads, saves a PNG, scales, and records the result in
 * Settings. All instances share the static caches: an in-memory bitmap map keyed by SHA-1 or
 * caller hash, a title-to-URL map, and lists of used and rejected image hashes. A result reaches
 * an ImageView only when the view's tag still equals the request's URL or hash, so a rebound view
 * keeps its new content.
 */
package com.sellenor.afriquelive.uiutils.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.uiutils.ScalingUtilities;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ricecode.similarity.DiceCoefficientStrategy;
import net.ricecode.similarity.SimilarityStrategy;
import net.ricecode.similarity.StringSimilarityService;
import net.ricecode.similarity.StringSimilarityServiceImpl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Sizes, queues and loader threads belong to each instance, but every cache and cache directory is
 * static, so all instances read and write the same entries.
 */
public class ImageLoader {

	private final static String TAG = ImageLoader.class.getName();

	/**
	 * Decoded bitmaps keyed by the SHA-1 of a URL or by a caller-supplied hash; the map is taken
	 * from DeepImageLoader, so both loaders share its entries.
	 */
	private static ConcurrentHashMap<String, Bitmap> cache = DeepImageLoader.getCache();
    
	/**
	 * Maps an article title to its chosen image URL; DisplayImageFromActicle treats the value
	 * "NONE" like a missing entry and scans the page again.
	 */
	private static ConcurrentHashMap<String, String> articlesImageCache = DeepImageLoader.getArticleImageCache();
	
	/**
	 * Folder for PNGs written by getBitmap and getFavIcon, named by hash.
	 */
	private static File cacheDir;

	/**
	 * Folder for article images, written by decodeAndSaveBitmapFromSource and read back by
	 * getBitmapFromArticle under the caller's url_hash.
	 */
	private static File cacheDirInstar;

	/**
	 * Set by getInstance on first use; the constructor is public, so other instances can exist and
	 * they share the static state.
	 */
	private static ImageLoader instance;

	/**
	 * Hashes of images already saved or already picked for an article; init seeds it from the file
	 * names in both folders, and the HTML scanners skip any candidate whose hash is listed, so one
	 * picture is not given to two articles.
	 */
	private static List<String> cacheFiles = null;
	
	MyFeedDao myFeedDao;

	/**
	 * Hashes of candidate images that failed a size check; later scans skip them without probing
	 * again. The list lives only in memory.
	 */
	private static List<String> cacheRejectedFiles = null;
	
	// only keep track of url where no image was found
	private static List<String> cacheArtcleWithNoImage = null;

	/**
	 * Key is Utils.getFaviconUrl(article url), value is the absolute icon href found in that
	 * page's head; filled as a side effect of the HTML scans.
	 */
	private static Map<String, String> cacheFavIcon = null;


	/**
	 * Loaded from assets in init; tf is applied to feed titles drawn over images.
	 */
	private static Typeface tf_bold = null;
	private static Typeface tf  = null;

	/**
	 * Read by showFeedHolderViewWithNoImage: at 1184 or less the long title gets tighter line
	 * spacing.
	 */
	private int SCREEN_HEIGHT;

	int stub_id = 0;

	final int REQUIRED_SIZE = 120;

	/**
	 * Target box for article thumbnails, 270 by 200, used by decodeFile and
	 * decodeAndSaveBitmapFromSource.
	 */
	int MAX_WIDTH = 270;
	int MAX_HEIGHT =  200;

	/**
	 * Download bound, twice the target box: 540 by 400.
	 */
	int DEF_WIDTH = MAX_WIDTH * 2;
	int DEF_HEIGHT = MAX_HEIGHT * 2;

	/**
	 * Decode size for plain images and the minimum probe size for scraped candidates.
	 */
	int IMG_DEF_WIDTH = 250;
	int IMG_DEF_HEIGHT =  250;

	/**
	 * A candidate whose width and height attributes are both at least 280 is accepted without a
	 * network probe.
	 */
	final int MIN_WIDTH = 280;
	final int MIN_HEIGHT =  280;

	final boolean IMG_SCALE = false;

	/**
	 * When true, the displayers hide the image view on a null bitmap rather than leaving it
	 * unchanged.
	 */
	private boolean hideIfEmpty = false;

	Settings mSettings = null;

	/**
	 * Scores the similarity between an image's file name and the article title with the Dice
	 * coefficient.
	 */
	private StringSimilarityService mSimService;
	private SimilarityStrategy mStrategy = null;

	long mRamSize;
	/**
	 * When false, decodeAndSaveBitmapFromSource and decodeFile(File) keep the decoded bitmap
	 * unscaled; setScaleImages forces it back to true on low memory.
	 */
	boolean mScaleImages = true;
	/**
	 * photosQueue feeds PhotosLoader and getBitmap; feedPhotosQueue feeds FeedPhotosLoader and
	 * getBitmapFromArticle; favIconQueue feeds FavIconLoader and getFavIcon.
	 */
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosQueue feedPhotosQueue = new PhotosQueue();

	PhotosQueue favIconQueue = new PhotosQueue();

	/**
	 * Created here but not started; each waits on its queue's list once running.
	 */
	FavIconLoader FavIconLoaderThread = new FavIconLoader();
	FeedPhotosLoader FeedphotoLoaderThread = new FeedPhotosLoader(); 
	PhotosLoader photoLoaderThread=new PhotosLoader();

	/**
	 * Builds the shared instance with the first context given; later calls ignore their argument.
	 */
	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/**
	 * The plain-photo loader runs one step below normal priority; ctxt must be set before init,
	 * which reads it for Settings, assets and memory size.
	 */
	public ImageLoader(Context context) {
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
		ctxt = context;
		init(ctxt);
	}

	private Context ctxt;

	/**
	 * Creates only the static fields that are still null, so a later instance reuses the first
	 * one's lists. The folder is external storage's data/africalive when it is mounted, otherwise
	 * the app cache folder.
	 */
	private void init(Context context) {
		mStrategy = new DiceCoefficientStrategy();
		mSimService = new StringSimilarityServiceImpl(mStrategy);
		mSettings = Settings.getInstance(ctxt);
		// Kept when an earlier instance set it and the folder still exists; chosen again if the
		// folder was removed.
		if (cacheDir == null || !cacheDir.exists()) {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(
						android.os.Environment.getExternalStorageDirectory(),
						"data/africalive");
			} else {
				cacheDir = context.getCacheDir();
			}
		}

		if (cacheDir == null) {
			cacheDir = Utils.getStorageDir();
		}



		if (!cacheDir.exists())
			cacheDir.mkdirs();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}

		// With storage mounted this resolves to the same path as cacheDir, so article and plain
		// images then share one folder.
		if (cacheDirInstar == null || !cacheDirInstar.exists()) {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				cacheDirInstar = new File(
						android.os.Environment.getExternalStorageDirectory(),
						"data/africalive");
			} else {
				cacheDirInstar = context.getApplicationContext().getCacheDir();
			}

			if (!cacheDirInstar.exists()) {
				cacheDirInstar.mkdirs();
			}

		}
		
		if (cacheArtcleWithNoImage == null) {
			cacheArtcleWithNoImage = Collections
			.synchronizedList(new ArrayList<String>());
		}

		if (cacheRejectedFiles == null) {
			cacheRejectedFiles = Collections
					.synchronizedList(new ArrayList<String>());
		}

		// Seeding from both listings lets images from earlier runs count as already used. When
		// both folders are the same path, names appear twice, which does not affect the contains
		// checks.
		if (cacheFiles == null) {
			try {
				
				if (cacheDir != null && cacheDir.list() != null) {
					cacheFiles = Collections.synchronizedList(new ArrayList<String>(
							Arrays.asList(cacheDir.list())));
				} else {
					cacheFiles = Collections
							.synchronizedList(new ArrayList<String>());
				}
			} catch (Exception exc) {

			}
			
			try {
				if (cacheDirInstar == null) {
					cacheDirInstar = context.getApplicationContext().getCacheDir();
				}
			} catch (Exception exc) {
				
			}
			
			try {
				if (cacheDirInstar.list() != null) {
					cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
				}
			} catch (Exception exc) {
				
			}

		}

		if (cacheFavIcon == null) {
			cacheFavIcon = new ConcurrentHashMap<String, String>();
		}

		

		// Recomputed from the current maximums, giving 540 by 400.
		SCREEN_HEIGHT = Utils.getScreenHeight(context);
		DEF_WIDTH = MAX_WIDTH * 2;
		DEF_HEIGHT = MAX_HEIGHT* 2;

		tf_bold = Typeface.createFromAsset(ctxt.getAssets(), "fonts/Regular.ttf");
		tf = Typeface.createFromAsset(ctxt.getAssets(), "fonts/Light.ttf");
		
		// Read once; setScaleImages compares it against 1024.
		mRamSize = Utils.getAvailableMemory(ctxt);


		myFeedDao = new MyFeedDao(ctxt);


	}

	/**
	 * Returns null before any page has been scanned, or for a key not seen; keys come from
	 * Utils.getFaviconUrl of an article URL.
	 */
	public static String getFavIconUrlFromCache(String url) {
		if (cacheFavIcon == null || cacheFavIcon.isEmpty()) {
			return null;
		}
		return cacheFavIcon.get(url);
	}


	/**
	 * One queued request. urlHash is the cache and file key and the value matched against the
	 * view's tag, url_alt is the favicon fallback source, and seek selects the HTML scan: 0 means
	 * title similarity, any other value means largest image.
	 */
	private class PhotoToLoad {
		public String url;
		public String url_alt;
		public String urlHash = null;
		public String article_url;
		public String title;
		public ImageView imageView;
		public ViewHolder holder;
		public View root;
		boolean isRounded = false;
		public OnImageViewUpdatedListener onUpdateIVListener = null;
		public int seek = 0;
		
	}
	
	/**
	 * Order: disk file named by the SHA-1 of url, then the Settings and connectivity gates, then a
	 * 250 by 250 download that is saved as PNG, cropped and cached. The memory cache is not read
	 * here; it is filled on success. Returns null when nothing loads.
	 */
	public Bitmap getBitmap(String url){
		System.gc();  
		Bitmap b = null;
		// do nothing if the url is null or empty
		if (url == null || url.equals("")) {
			return b;
		}

		String filename = Utils.getSHA1(url);
		File f = null;
		try {
			f = new File(cacheDir, filename);
			if (f.exists()) {
				// The two-argument decodeFile always scales to the 270 by 200 box, whatever
				// mScaleImages says.
				b = decodeFile(f, false);
				if (b != null) {
					return b;
				}
			}
		} catch (NullPointerException e) {
		}
		mSettings.getFeedImageStatus(filename);

		if (!mSettings.shouldLoadImages()) {
			return b;
		}

		if (!Utils.isConnected(ctxt)) {
			return b;
		}
		Bitmap original = null;
		try {
			original = ScalingUtilities.decodeUrlResource(url, IMG_DEF_WIDTH,IMG_DEF_HEIGHT, true);
			if (original != null) {
				mSettings.addFeedImage(filename, url, 1);
				// The file is written before cropping, so the disk copy keeps the decoded size; f
				// is the file checked above.
				OutputStream outStream = new FileOutputStream(f);
				original.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.close();
				

				// Both target sides use IMG_DEF_WIDTH, giving a 250 by 250 crop.
				b = ScalingUtilities.createScaledBitmap(original, IMG_DEF_WIDTH, IMG_DEF_WIDTH,  ScalingUtilities.ScalingLogic.CROP);
				original.recycle();
				
				cache.put(filename, b);
				cacheFiles.add(filename);
				mSettings.addFeedImage(filename, url, 1);
				return b;
			}
		}  catch (Exception exc) {
			
		}
		
		return original;
		
	}

	/**
	 * Uses hash as both memory and file key. It checks memory, then disk, then the gates. It then
	 * picks a source in this order: the icon found on the site's home page if it probes at 16 by
	 * 16, else img_url, else url_alt. Settings records 1 with the caller's URL after a save and 2
	 * when no source worked.
	 */
	private Bitmap getFavIcon(String img_url, String url_alt, String hash) {
		Bitmap b = null;
		// do nothing if img_url is null or empty
		if (img_url == null || img_url.equals("")) {
			return b;
		}
		
		String orig_url = img_url;

		String filename = hash;

		File f = null;
		
		if (hash != null) {
			if (cache.containsKey(hash)) {
				b = cache.get(hash);
				return b;
			}
		}

		try {
			// new File with a null child name throws NullPointerException, which the empty catch
			// absorbs when hash is null.
			f = new File(cacheDir, filename);
			if (f.exists()) {
				b = decodeFile(f, false);
				if (b != null) {
					return b;
				}
			}
		} catch (NullPointerException e) {}
		if (!mSettings.shouldLoadImages()) {
			return b;
		}
		if (!Utils.isConnected(ctxt)) {
			return b;
		}

		mSettings.getFeedImageStatus(hash);

		Bitmap original = null;
		try {
			String fav_img_url = getFavIconFromUrl(img_url);
			if (fav_img_url != null && !fav_img_url.equals("")
					&& ScalingUtilities.probeResource(fav_img_url, 16, 16) != null) {
				img_url = fav_img_url;
			} else {
				// A null probe result is taken to mean the source is unusable; url_alt is tried
				// only then, and with no url_alt the failure is recorded at once.
				if (ScalingUtilities.probeResource(img_url, 16, 16) == null) {
					if (url_alt == null || url_alt.equals("")) {
						mSettings.addFeedImage(hash, img_url, 2);
						return null;
					} else {
						img_url = url_alt;
					}
				}
			}
			// Decoded with a 32 by 32 bound and then fitted, not cropped, into 32 by 32, so the
			// icon's aspect is kept.
			original = ScalingUtilities.decodeUrlResource(img_url, 32, 32, true);
			if (original != null) {
				try {
					OutputStream outStream = new FileOutputStream(f);
					original.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.close();
				} catch (Exception exc) {
				}
				b = ScalingUtilities.createScaledBitmap(original, 32, 32,  ScalingUtilities.ScalingLogic.FIT);
				original.recycle();

				cache.put(hash, b);
				cacheFiles.add(hash);
				// Status is stored against orig_url, the URL the caller passed, not the resolved
				// icon address.
				mSettings.addFeedImage(hash, orig_url, 1);
				return b;
			}
		}  catch (Exception exc) {
			
		}
		
		mSettings.addFeedImage(hash, orig_url, 2);
		return null;
	}

	/**
	 * Adds to memory only, with no disk copy; ConcurrentHashMap throws NullPointerException for a
	 * null hash or bitmap.
	 */
	public void addCacheBitmap(Bitmap bmp, String hash) {
		cache.put(hash, bmp);
	}

	/**
	 * Get Bitmap from url
	 * */
	public Bitmap getBitmapFromArticle(String article_url, String img_url, 
			String url_hash, String title, int seek, int min_width,
			int min_height) {
		// Order: disk file url_hash in cacheDirInstar (only when an article URL is given), then
		// the gates, then the choice of source. A feed image that passes the min_width by
		// min_height probe is used as is; otherwise the article's HTML is scanned. The pick is
		// decoded, saved and cached, and the title-to-URL map is updated. Status 2 is stored with
		// the article URL on every failure path.
		System.gc();
		Bitmap b = null;
		// do nothing if the url is null or empty
		if (article_url == null || article_url.equals("")) {
			// it maybe img not article. we need to process it
		} else {
			String filename = url_hash;
			try {
				File f = new File(cacheDirInstar, filename);
				if (f.exists()) {
					// The one-argument decodeFile allows small images and respects mScaleImages.
					b = decodeFile(f);
					if (b != null) {
						addArticleImageUrlToCache(title, img_url);
						return b;
					}
				}

			} catch (NullPointerException e) {}
		}

		if (!mSettings.shouldLoadImages()) {
			return b;
		}

		if (!Utils.isConnected(ctxt)) {
			return b;
		}

		mSettings.getFeedImageStatus(url_hash);

		try {
			// if no image was found from feed, provide it, else let
			// getImageUrlFromHtml find it itself
			if (img_url != null && !img_url.equals("")) {
				if (ScalingUtilities.probeResource(img_url, min_width, min_height) == null) {
					// Without an article URL there is no page to scan for a larger image.
					if (article_url == null) {
						return null;
					}
					String image_big = getImageUrlFromHtml(article_url, img_url, title, seek);
					if (image_big != null){
						image_big = Utils.removeBMIShit(image_big);
						img_url = image_big;
					}
				}
			} else {
				String image_big = getImageUrlFromHtml(article_url, img_url, title, seek);
				if (image_big != null){
					image_big = Utils.removeBMIShit(image_big);
					img_url = image_big;
				}
			}

			// Both branches leave img_url empty when the scan finds nothing usable.
			if (img_url == null || img_url.equals("")) {
				mSettings.addFeedImage(url_hash, img_url, article_url, 2);
				return b;
			} else {
				mSettings.upadateImageByUrl(article_url, img_url);
			}
			// Writes into cacheDirInstar under url_hash, the same file the disk check above reads.
			b = this.decodeAndSaveBitmapFromSource(img_url, url_hash);
			if ( b != null) {
				addArticleImageUrlToCache(title, img_url);
				return b;
			}
		}  catch (Exception exc) {

		}
		
		mSettings.addFeedImage(url_hash, img_url, article_url, 2);
		
		return b;
	}
	
	/**
	 * Get Bitmap from url
 	 * */
	public Bitmap getBitmapFromArticle(String article_url, String img_url, 
			String url_hash, String title, int seek) {
		// Uses 250 for both minimum sides.
		return getBitmapFromArticle(article_url, img_url,
				url_hash, title, seek, IMG_DEF_WIDTH,IMG_DEF_WIDTH);
	}

	public void DisplayImageFromActicle(String article_url,
			String title, ImageView imageView, String seek) {
		DisplayImageFromActicle(article_url, title, imageView, seek, null);
	}

	public void DisplayImageFromActicle(final String article_url,
			final String title, final ImageView imageView, final String seek, final OnImageViewUpdatedListener list) {
		// Tries three sources in turn: the memory cache keyed by SHA-1 of the title, then the
		// title-to-URL map loaded with Picasso, then a new thread that scans the page. ctxt must
		// be an Activity for the cache hit and for the failure path, where it is cast without a
		// check.
		if (article_url == null || article_url.equals("")) {
			return;
		}

		if (imageView == null) {
			return;
		}
		
		// The key is the title's hash, not the URL's, so articles with the same title share one
		// bitmap.
		if (cache.containsKey(Utils.getSHA1(title))) {
			final Bitmap bmp = cache.get(Utils.getSHA1(title));
			if (bmp != null) {
				((Activity) ctxt).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bmp);
						if (list != null) {
							list.onUpdate(true);
						}
					}
				});
				return;
			}
		}

		String img_url = null;
		img_url = getArticleImageUrlFromCache(title);

		if (img_url != null && !img_url.equals("NONE")) {
			com.squareup.picasso.Picasso.with(ctxt).
			load(img_url).into(imageView,
					new com.squareup.picasso.Callback() {		                  
				@Override
				public void onSuccess() {
					imageView.setVisibility(View.VISIBLE);
					if (list != null) {
						list.onUpdate(true);
					}
				}
				@Override
				public void onError() {
					imageView.setVisibility(View.GONE);
					if (list != null) {
						list.onUpdate(false);
					}
				}		                  		                  
			});
		} else { 
			final Thread thread = new Thread() {
				public void run() { 
					// seek arrives as text; null or unparsable text leaves 0, which selects the
					// title-similarity scan.
					int seek_int = 0;
					try {
						if (seek != null) {
							seek_int = Integer.parseInt(seek);
						}
					} catch (Exception exc) {
						//do nothing
					}
					final String image_url = getImageUrlFromHtml( article_url, 
							null, title, seek_int);
					// Saved to the feed store even when the scan returned null.
					myFeedDao.updateArticleImageFromUrl(article_url, image_url);
					// The tag must be a String equal to the article URL. If the view was rebound
					// during the scan, it is hidden and the listener gets false. A non-String tag
					// ends the thread without a callback.
					if (imageView.getTag() instanceof String) {
						final String tag = (String) imageView.getTag();
						if (image_url == null || image_url.equals("") || image_url.equals("NONE") 
								|| tag == null || !tag.equals(article_url)) {
							((Activity) ctxt).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imageView.setVisibility(View.GONE);
									if (list != null) {
										list.onUpdate(false);
									}
								}
							});
						} else {
							if (ctxt instanceof Activity) {
							((Activity) ctxt).runOnUiThread(new Runnable() {
								@Override
				                public void run() {
									// The title-to-URL entry is written on the UI thread just
									// before the image loads.
									addArticleImageUrlToCache(title, image_url);
				                  	com.squareup.picasso.Picasso.with(ctxt)
				                  	.load(image_url).into(imageView,
				                  			new com.squareup.picasso.Callback() {
				                  		@Override
				                  		public void onSuccess() {
				                  			imageView.setVisibility(View.VISIBLE);
				                  			if (list != null) {
												list.onUpdate(true);
				                  			}
				                  		}
				                  		@Override
				                  		public void onError() {
				                  			imageView.setVisibility(View.GONE);
				                  			if (list != null) {
												list.onUpdate(false);
				                  			}
				                  		}
				                  	});
				                }
							});
							}
						}
					}
				} 
			};
			thread.start();
		}
	}

	/**
	 * Decodes within the 540 by 400 bound and writes that bitmap as PNG to cacheDirInstar. It then
	 * crops to 270 by 200 when mScaleImages is set and caches under url_hash. A failed write is
	 * ignored, and the bitmap is still cached and returned. Returns null for a null URL or a
	 * failed decode.
	 */
	public Bitmap decodeAndSaveBitmapFromSource(String image_url, String url_hash) {
		File f = null;
		Bitmap b = null;
		Bitmap original = null;
		if (image_url != null) {
			original = ScalingUtilities.decodeUrlResource(image_url, DEF_WIDTH, DEF_HEIGHT, false);
			if (original != null) {

				f = new File(cacheDirInstar, url_hash);
				try {
					OutputStream outStream = new FileOutputStream(f);
					original
					.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.close();
				} catch (FileNotFoundException e) {
				} catch (Exception exc) {
				}

				if (mScaleImages) {
					b = ScalingUtilities.createScaledBitmap(original,
							MAX_WIDTH, MAX_HEIGHT,
							ScalingUtilities.ScalingLogic.CROP);
				} else {
					b = original;
				}
				
				cache.put(url_hash, b);
				cacheFiles.add(url_hash);
				mSettings.addFeedImage(url_hash, image_url, 1);
				return b;
			}
		}
		return b;
	}

	public String getFavIconFromUrl(String url) {
		String site_url = null;
		site_url = Utils.getNameFromUrl(url);

		if (site_url == null || site_url.equals("")) {
			return null;
		}

		if (!site_url.startsWith("http://")
				&& !site_url.startsWith("https://")) {
			site_url = "http://" + site_url;
		}
		try {
			Document doc = Jsoup
					.connect( site_url )
					.userAgent(
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
					.timeout(9000).get();
			// Matches the whole rel value, ignoring case, so "Shortcut Icon" counts but
			// "apple-touch-icon" does not.
			Elements icons = doc.select("link[rel~=(?i)^(shortcut|icon|shortcut icon)$]");
			if (icons.isEmpty()) {
				return site_url + "/favicon.ico";
			} else {
				String s = icons.get(0).attr("abs:href");
				if (s.equals("")) {
					return site_url + "/favicon.ico";
				} else {
					return s;
				}
			}
		}  catch (IOException exc) {
			
		} catch (OutOfMemoryError e) {
			System.gc();
		}

		// Network errors and out-of-memory both fall back to the conventional path.
		return site_url + "/favicon.ico";
		
	}

	public String getImageUrlFromHtml(String url, String url_alt, 
			String title) {

		if (url != null & url == "NONE") {
			return null;
		}
		
		// Candidates with no size attributes but a fair title score are kept here, in page order,
		// for a second probing pass.
		ArrayList<String> potentialImg = new ArrayList<String>();
		try {
			Document doc = Jsoup
					.connect(url)
					.userAgent(
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
					.timeout(3000).get();
			Element body = doc.body();
			String favicoUrl = Utils.getFaviconUrl(url);		
			if (!cacheFavIcon.containsKey(favicoUrl)) {
				// Matches rel values where icon is a whole space-separated word, such as "icon" or
				// "shortcut icon", not "apple-touch-icon".
				Element favico =doc.head().select("link[rel~=^(.*\\s|)icon(|\\s.*)$]").first();
				if (favico != null) {
					String fav_icon = favico.attr("abs:href");
					if (!fav_icon.startsWith("http")) {
						if (fav_icon.startsWith("//")) {
							fav_icon = "http:" + fav_icon;
						} else {
							fav_icon = "http://" + fav_icon;
						}
					}
					cacheFavIcon.put(favicoUrl, fav_icon );
				}
			}

			// The src regex may match anywhere, so "a.jpg?w=100" passes while .gif sources are
			// left out.
			Elements media = body
					.select("img[src~=(?i)\\.(png|jpe?g)]");

			Set<String> bList = mSettings.getImagesBlacklist();

			for (Element src : media) {
				String imgUrl = src.attr("abs:src");
				if (imgUrl.equals("")) {
					continue;
				}
				if (src.tagName().equals("img")) {
					if (Utils.inImageBlackList(bList, imgUrl)) {
						continue;
					}
					double score = 0;
					imgUrl = Utils.removeBMIShit(imgUrl);
					String bmp_hash = Utils.getSHA1(imgUrl);
	 				// Already-used, duplicate, rejected and blacklisted images are all skipped
	 				// before any network probe.
	 				if (cacheFiles.contains(bmp_hash)) {
						continue;
					}
					if (potentialImg.contains(imgUrl)) {
						continue;
					}
					if (cacheRejectedFiles.contains(bmp_hash)) {
						continue;
					}

					if (title != null && !title.equals("")) {
						String query = Utils.getFileFromImgUrl(imgUrl);
						if (query != null) {
							// Spaces are removed and both sides lowercased. A score of at least
							// 0.20 with a passing 250 by 250 probe returns at once. Without a
							// title, or with a null file name, score stays 0.
							score = mSimService.score(query.replace( " ", "").toLowerCase(), 
									title.replace( " ", "").toLowerCase());
							if (score >= 0.20) {
								if (ScalingUtilities.probeResource(imgUrl, IMG_DEF_WIDTH, IMG_DEF_WIDTH) != null) {
									cacheFiles.add(bmp_hash);
									return imgUrl;
								}
							}
						}
					}
						
					// When neither attribute is present, the style text is parsed, then the image
					// is kept as a fallback only if its score is at least 0.17. Otherwise it is
					// skipped, and it is never added to the rejected list.
					String width = src.attr("width");
					String height = src.attr("height");
					//sometimes jsoup returns width that is empty, we need
					//to extract size from the style attribute
					if (width.equals("") && height.equals("")) {
						String style_str = src.attr("style");
						if (!style_str.equals("")) {
							String style[] = style_str.split(";");
							String value = null;
							for (int i=0; i<style.length; i++) {
								value = style[i];
								if (value.contains("width")) {
									String widthValue = value.split(":")[1];
									width = height.replaceAll("px|%|em", "");
								}
								if (value.contains("height")) {
									height = value.split(":")[1];
									height = height.replaceAll("px|%|em", "");
								}
								if (!width.equals("") && !height.equals("")) {
									break;
								}
							}
						}
						if (score >= 0.17) {
							potentialImg.add(imgUrl);
						}
						continue;
					} else {
						// "300px" becomes 300; values like "100%" throw NumberFormatException and
						// fall through to rejection, as does a candidate with only one attribute.
						width = width.replace("px", "");
						height = height.replace("px", "");
						if (!width.equals("") && !height.equals("") 
								&& width != null && height != null ) {
							try {
								if (Integer.parseInt(width) >= MIN_WIDTH
										&& Integer.parseInt(height) >= MIN_HEIGHT) {
										cacheFiles.add(bmp_hash);
										return imgUrl;
								}
							} catch (NumberFormatException e) {
								
							}
						}
					}
						
					
					// Reached for images whose stated size is under 280 by 280 or unreadable;
					// later scans skip them.
					cacheRejectedFiles.add(bmp_hash);
					
				}
			}

		} catch (MalformedURLException exc) {

		} catch (IOException exc) {
			//ignore
		} 
		catch (ArrayIndexOutOfBoundsException exc) { 
			
		} catch (IllegalArgumentException exc) {
			
		}catch (Exception exc) {
			//catch all exception
		} catch (OutOfMemoryError e) {
			System.gc();
		}

		// Fallbacks are probed at 250 by 250 in page order; the first that passes is marked used
		// and returned, and each failure is rejected.
		for (String imgUrl2 : potentialImg) {
			String bmp_hash = Utils.getSHA1(imgUrl2);
			if (cacheFiles.contains(bmp_hash)) {
				continue;
			}
			if (imgUrl2.contains(".gif")) {
				continue;
			}
			if (cacheRejectedFiles.contains(bmp_hash)) {
				continue;
			}
			if (ScalingUtilities.probeResource(imgUrl2, IMG_DEF_WIDTH, IMG_DEF_WIDTH) != null) {
				cacheFiles.add(bmp_hash);
				return imgUrl2;
			}
			cacheRejectedFiles.add(bmp_hash);
		}

		return null;

	}

	public String getImageUrlFromHtml(String url, String url_alt, 
			String title, int seek) {

		// seek 0 uses the title-similarity scan; any other value picks the largest image on the
		// page.
		if (seek == 0) {
			return getImageUrlFromHtml(url, url_alt, title);
		}
		
		if (url != null & url == "NONE") {
			return null;
		}

		String bigger_img_src = null;
		try {
			Document doc = Jsoup
					.connect(url)
					.userAgent(
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
					.timeout(3000).get();
			Element body = doc.body();
			String favicoUrl = Utils.getFaviconUrl(url);		
			if (!cacheFavIcon.containsKey(favicoUrl)) {
				Element favico =doc.head().select("link[rel~=^(.*\\s|)icon(|\\s.*)$]").first();
				if (favico != null) {
					String fav_icon = favico.attr("abs:href");
					if (!fav_icon.startsWith("http")) {
						if (fav_icon.startsWith("//")) {
							fav_icon = "http:" + fav_icon;
						} else {
							fav_icon = "http://" + fav_icon;
						}
					}
					cacheFavIcon.put(favicoUrl, fav_icon );
				}
			}

			Elements media = body
					.select("img[src~=(?i)\\.(png|jpe?g)]");

			Set<String> bList = mSettings.getImagesBlacklist();

			BitmapFactory.Options options = null;

			String imgUrl = null;

			// The bar starts at 150 by 150 and rises to each accepted image's reported size. A
			// later image must pass the probe against that raised size, and the last one to pass
			// is returned.
			int min_width = 150;
			int min_height = 150;
			for (Element src : media) {
				imgUrl = src.attr("abs:src");
				if (imgUrl.equals("")) {
					continue;
				}
				if (src.tagName().equals("img")) {
					if (Utils.inImageBlackList(bList, imgUrl)) {
						continue;
					}
					imgUrl = Utils.removeBMIShit(imgUrl);
					String bmp_hash = Utils.getSHA1(imgUrl);
					
					if (cacheFiles.contains(bmp_hash)) {
						continue;
					}
					if (cacheRejectedFiles.contains(bmp_hash)) {
						continue;
					}
					
					options = ScalingUtilities.probeResource(imgUrl, min_width, min_height);

					if (options != null) {
						min_width = options.outWidth;
						min_height = options.outHeight;
						bigger_img_src = imgUrl;
					} else {
						// A probe failure rejects the image for good, even when it only lost to an
						// earlier, larger image.
						cacheRejectedFiles.add(bmp_hash);
					}

				}
			}
		} catch (Exception exc) {
			//catch all exception is an option for most
			//of the method in this class
		}   catch (OutOfMemoryError e) {
			System.gc();
		}

		// Only the final winner is marked used.
		if (bigger_img_src != null && !bigger_img_src.equals("")) {
			cacheFiles.add(Utils.getSHA1(bigger_img_src));
		}

		return bigger_img_src;

	}


	/**
	 * Decodes from disk within 270 by 200, allowing small images. If both sides are under 140 it
	 * fits instead of cropping: 120 by 100 is fitted, 300 by 100 is cropped. With mScaleImages
	 * false the decoded bitmap is returned as is.
	 */
	private Bitmap decodeFile(File file) {
		Bitmap b = null;
		Bitmap original = null;
		
		ScalingUtilities.ScalingLogic sl =  ScalingUtilities.ScalingLogic.CROP;
		
		original = ScalingUtilities.decodeResource(file, MAX_WIDTH, MAX_HEIGHT
				,ScalingUtilities.ScalingLogic.CROP, true);
		
		if (original != null) {
			if (original.getWidth() < 140
					&& original.getHeight() < 140) {
				sl = ScalingUtilities.ScalingLogic.FIT;
			}
			if (mScaleImages) {
				b = ScalingUtilities.createScaledBitmap(original, MAX_WIDTH, MAX_HEIGHT
						, sl);
			} else {
				b = original;
			}
			return b;
		}
		return b;
	}

	/**
	 * Like the one-argument version but passes ignoreSmall through and always scales.
	 */
	private Bitmap decodeFile(File file, boolean ignoreSmall) {
		Bitmap b = null;
		Bitmap original = null;
		
		ScalingUtilities.ScalingLogic sl = ScalingUtilities.ScalingLogic.CROP;
		original = ScalingUtilities.decodeResource(file, 
				MAX_WIDTH, MAX_HEIGHT
				,ScalingUtilities.ScalingLogic.CROP, ignoreSmall);
		

		if (original != null)  {
			if (original.getWidth() < 140
					&& original.getHeight() < 140) {
				sl = ScalingUtilities.ScalingLogic.FIT;
			}
			b = ScalingUtilities.createScaledBitmap(original, MAX_WIDTH, MAX_HEIGHT
					, sl);
			return b;
		}
		return b;
	}

	/**
	 * Does nothing when either argument is null.
	 */
	public static void setImageBitmapWithFade(final ImageView imageView, Bitmap bitmap) {
	     if (imageView != null && bitmap != null) {
	         final Resources resources = imageView.getResources();
	         final Drawable drawable = new BitmapDrawable(resources, bitmap);
	         setImageDrawableWithFade(imageView, drawable);
	     }
	 }
	 
	 /**
	  * With a current drawable, cross-fades to the new one over 250 ms. Without one, the drawable
	  * is set through the view's message queue.
	  */
	 public static void setImageDrawableWithFade(final ImageView imageView, final Drawable drawable) {
	     final Drawable currentDrawable = imageView.getDrawable();
	     if (currentDrawable != null) {
	         final Drawable[] arrayDrawable = new Drawable[2];
	         arrayDrawable[0] = currentDrawable;
	         arrayDrawable[1] = drawable;
	         final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
	         transitionDrawable.setCrossFadeEnabled(true);
	         imageView.setImageDrawable(transitionDrawable);
	         transitionDrawable.startTransition(250);
	     } else {
	         imageView.post(new Runnable() {
	             @Override
	             public void run() {
	                 imageView.setImageDrawable(drawable);
	             }
	         });
	     }
	 }
	 
	 /**
	  * Same a displayBitmap, but instead of featuring image, we merely
	  * show title
	  * */

	 public void showFeedHolderViewWithNoImage(final ViewHolder holder) {
		 // Shows the title-only layout and needs holder.title_long to be non-null as well as
		 // holder.title. It touches views directly, so it must run on the UI thread. Read items
		 // get grey text #b1b1b1, unread ones #5a5a5a.
		 if (holder == null) {
				return;
			}
			if (holder.title == null) {
				return;
			}
			
			holder.title_long.setVisibility(View.VISIBLE);
			if (holder.imageLoader != null) {
				holder.imageLoader.setVisibility(View.GONE);
			}
			
			String title = holder.title_string;
			String desc = holder.description;
			String title_text = "<b>" +title + "</b>.<br><br>" + desc;
	
			// Two literal replacements run on the built HTML before it is parsed.
			title_text = title_text.replace( "&;", "&");
			title_text = title_text.replace( "amp;;", "");
	
			holder.title_long.setText(Html.fromHtml(title_text));
			if (holder.IsReaded) {
				if (holder.getFeed_image() != null) {
					holder.getFeed_image().setColorFilter( Color.argb(155, 185, 185, 185));
				}
				holder.title_long.setTextColor(Color.parseColor( "#b1b1b1"));
			} else {
				holder.title_long.setTextColor(Color.parseColor( "#5a5a5a"));
			}
			if (SCREEN_HEIGHT <= 1184) {
				holder.title_long.setLineSpacing(-3, 1);
			}

	 }
	 
	 /**
	  * Every view change is posted to the view's queue, so this may be called from any thread. It
	  * returns early when the holder has no feed image. Read items get a grey overlay,
	  * argb(155,185,185,185), and grey title text; unread items clear the filter and use white.
	  */
	 public void showFeedHolderViewWithImage(final ViewHolder holder, final Bitmap b) {
			if (holder == null) {
				return;
			}
			if (holder.title == null) {
				return;
			}
			
			if (holder.getFeed_image() == null) {
				return;
			}
			
			holder.title_long.post(new Runnable() {
				public void run() {
					holder.title_long.setVisibility(View.GONE);
				}
			});
			
			holder.title.post(new Runnable() {
				public void run() {
					holder.title.setVisibility(View.VISIBLE);
				}
			});
			
	
			if (holder.IsReaded) {
				
				holder.getFeed_image().post(new Runnable() {
					public void run() {
						holder.getFeed_image().setColorFilter( Color.argb(155, 185, 185, 185));
						final Resources resources = holder.getFeed_image().getResources();
					    final Drawable drawable = new BitmapDrawable(resources, b);
						holder.getFeed_image().setImageDrawable( drawable);
					}
				});
			} else {
				
				holder.getFeed_image().post(new Runnable() {
					public void run() {
						holder.getFeed_image().setColorFilter(null);
						holder.getFeed_image().setVisibility(View.VISIBLE);
						final Resources resources = holder.getFeed_image().getResources();
				        final Drawable drawable = new BitmapDrawable(resources, b);
						holder.getFeed_image().setImageDrawable( drawable);
					}
				});
			}
			holder.title.post(new Runnable() {
				public void run() {
					if (holder.IsReaded) {
						holder.title.setTextColor(Color.parseColor( "#ffb1b1b1"));
					} else {
						holder.title.setTextColor(Color.parseColor( "#ffffffff"));
					}
					 
					// One line break here, against two in the title-only layout, because the text
					// is drawn over the image on a gradient with a shadow.
					String title_text = "<b>" + holder.title_string + "</b>.<br>" + holder.description;
		
					title_text = title_text.replace( "&;", "&");
					title_text = title_text.replace( "amp;;", "");
		
					holder.title.setText(Html.fromHtml(title_text));
					holder.title.setTypeface(tf);
					holder.title.setBackgroundResource(R.drawable.listgrad);
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setShadowLayer(1.7f, 0, 0, Color.BLACK);
					holder.title.setLineSpacing(-3, 1);
					holder.getFeed_image().setVisibility(View.VISIBLE);
				}
			});
			
	
		}


	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		OnImageViewUpdatedListener mOnUpdateList;
		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		/**
		 * Must run on the UI thread; a null bitmap hides the view only when hideIfEmpty is set,
		 * and the listener gets false in that case.
		 */
		public void run() {
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				if (mOnUpdateList != null) {
					mOnUpdateList.onUpdate(true);
				}
				imageView.requestLayout();
			} else {
				if (hideIfEmpty && imageView != null) {
					imageView.setVisibility(View.GONE);
				}
				if (mOnUpdateList != null) {
					mOnUpdateList.onUpdate(false);
				}
			}
		}

	}

	// Used to display bitmap in the UI thread
	class FeedBitmapDisplayer implements Runnable {
		ImageView imageView;
		Bitmap bitmap;
		ViewHolder holder;
		/**
		 * Reads h.feed_image at once, so the holder must be non-null.
		 */
		public FeedBitmapDisplayer(Bitmap b,
				ViewHolder h) {
			bitmap = b;
			holder = h;
			imageView = h.feed_image;
		}

		/**
		 * Prefers the feed-image layout; otherwise fades the bitmap into the plain image and hides
		 * the holder's loading view. On null, falls back to the title-only layout or just hides
		 * the loading view.
		 */
		public void run() {
			if (bitmap != null) {
				if (holder.getFeed_image() != null) {
					showFeedHolderViewWithImage(holder, bitmap);
				} else if (holder.getImage() != null) {
					if (holder.imageLoader != null) {
						holder.imageLoader.setVisibility(View.GONE);
					}
					holder.getImage().setVisibility(View.VISIBLE);
					setImageBitmapWithFade(holder.getImage(), bitmap);
				}
			} else {
				if (hideIfEmpty) {
					if (holder.getImage() != null) {
						holder.getImage().setVisibility(View.GONE);
					}
				}
				if (holder.getFeed_image() != null) {
					showFeedHolderViewWithNoImage(holder);
				} else if (holder.imageLoader != null) {
					holder.imageLoader.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The list itself is the lock and wait target for its loader thread, so a producer must add
	 * under that lock and notify the same object.
	 */
	class PhotosQueue {
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();
	}

	 class PhotosLoader extends Thread {
		private Object mPauseLock = new Object();
		private boolean mPaused = false;       
		public PhotosLoader() {
		}
		
		/**
		 * Loop: wait while paused, then wait on the queue when it is empty, then remove one
		 * request under the lock and run a PhotoLoadAsyncTask. On API 11 and later the task runs
		 * on the shared thread pool, so tasks overlap. An interrupt during wait ends the thread.
		 */
		@SuppressLint("NewApi")
		public void run() {
			try {
				do {

					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {}
						}
					}


					if (photosQueue.photosToLoad.size() == 0) {
						synchronized (photosQueue.photosToLoad) {
							photosQueue.photosToLoad.wait();
						}
					}
					// Size is checked again after waking, so a wake-up with nothing queued simply
					// loops.
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.remove();
						}
						PhotoLoadAsyncTask ploader = new PhotoLoadAsyncTask(photoToLoad);
						if (Build.VERSION.SDK_INT >= 11) {
                  		  ploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                  	  } else {
                  		  ploader.execute();
                  	  }
					}
				} while (!Thread.interrupted());
			} catch (InterruptedException e) {
			}
		}
		
	}
	
	 class FeedPhotosLoader extends Thread {
		private Object mPauseLock = new Object();
		private boolean mPaused = false;       
		public FeedPhotosLoader() {
		}
		 
		/**
		 * Same loop as PhotosLoader, but drains feedPhotosQueue into FeedPosterAsyncTask.
		 */
		@SuppressLint("NewApi")
		public void run() {
			try {
				do {

					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {}
						}
					}

					if (feedPhotosQueue.photosToLoad.size() == 0) {
						synchronized (feedPhotosQueue.photosToLoad) {
							feedPhotosQueue.photosToLoad.wait();
						}
					}
					if (feedPhotosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (feedPhotosQueue.photosToLoad) {
							photoToLoad = feedPhotosQueue.photosToLoad.remove();
						}
						FeedPosterAsyncTask fploader = new FeedPosterAsyncTask(photoToLoad);
						if (Build.VERSION.SDK_INT >= 11) {
                 		  fploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                 	  } else {
                 		 fploader.execute();
                 	  }
					}
				} while (!Thread.interrupted());
			} catch (InterruptedException e) {
			}
		}
		
	}
	
	 class FavIconLoader extends Thread {
		private Object mPauseLock = new Object();
		private boolean mPaused = false;       
		public FavIconLoader() {
		}
		 
		/**
		 * Same loop, but each favicon request gets a new thread rather than a pooled task, so
		 * there is no cap on how many run together.
		 */
		@SuppressLint("NewApi")
		public void run() {
			try {
				do {

					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {}
						}
					}

					if (favIconQueue.photosToLoad.size() == 0) {
						synchronized (favIconQueue.photosToLoad) {
							favIconQueue.photosToLoad.wait();
						}
					}
					if (favIconQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (favIconQueue.photosToLoad) {
							photoToLoad = favIconQueue.photosToLoad.remove();
						}
						FavIconFetcher favFeatcher = new FavIconFetcher(photoToLoad);
						new Thread(favFeatcher).start();
					}
				} while (!Thread.interrupted());
			} catch (InterruptedException e) {
			}
		}
		
	}
	
	class FavIconFetcher implements Runnable  {
		PhotoToLoad mPhotoToLoad;
		Bitmap mBmp;
		public FavIconFetcher(PhotoToLoad p) {
			mPhotoToLoad = p;
		}
		
		/**
		 * Runs on its own thread. The result is posted only when the view's tag equals urlHash, so
		 * a view rebound to another site keeps its icon. A null result is still posted, which
		 * clears the view.
		 */
		@Override
		public void run() {
			mBmp = getFavIcon(mPhotoToLoad.url, mPhotoToLoad.url_alt, mPhotoToLoad.urlHash);
			if (mBmp != null) {
				cache.put( mPhotoToLoad.urlHash, mBmp);
				cacheFiles.add(mPhotoToLoad.urlHash);
			}
			if (mPhotoToLoad.imageView != null
					&& mPhotoToLoad.urlHash != null) {
				if (mPhotoToLoad.imageView.getTag() != null) {
					if (mPhotoToLoad.imageView.getTag() instanceof String) {
						if (((String) mPhotoToLoad.imageView.getTag())
								.equals(mPhotoToLoad.urlHash)) {

							mPhotoToLoad.imageView.post(new Runnable() {
								public void run() {
									mPhotoToLoad.imageView.setImageBitmap(mBmp);
									mPhotoToLoad.imageView.setVisibility(View.VISIBLE);
								}
							});

						}
					}
				}
			} 

		}
		
	}

	class PhotoLoadAsyncTask extends AsyncTask<String, Integer, Integer> {

		PhotoToLoad mPhotoToLoad;
		Bitmap mBmp;
		public PhotoLoadAsyncTask(PhotoToLoad p) {
			mPhotoToLoad = p;
			 
		}
		 
		/**
		 * Runs off the UI thread; onPostExecute then runs on the UI thread.
		 */
		protected Integer doInBackground(String... s) {
			mBmp = getBitmap(mPhotoToLoad.url);
			return null;
		}

		/**
		 * Caches under the SHA-1 of url. Display needs urlHash set and a tag equal to either url
		 * or urlHash, and the tag is cast to String without a check. The listener gets true
		 * whenever a bitmap and tag exist, even when neither matched.
		 */
		protected void onPostExecute(Integer integer) {
			if (mBmp != null) {
				String hash = Utils.getSHA1(mPhotoToLoad.url);
				cache.put( hash, mBmp);
				cacheFiles.add(hash);
			}
			if (mBmp != null && mPhotoToLoad.imageView != null
					&& mPhotoToLoad.urlHash != null
					&& mPhotoToLoad.imageView.getTag() != null) {
				if (((String) mPhotoToLoad.imageView.getTag()).equals(mPhotoToLoad.url)) {
					if (mPhotoToLoad.isRounded) {
						mBmp = getRoundedShape(mBmp);
					}
					mPhotoToLoad.imageView.post(new BitmapDisplayer(mBmp,
							mPhotoToLoad.imageView));
				} else if (((String) mPhotoToLoad.imageView.getTag())
						.equals(mPhotoToLoad.urlHash)) {
					if (mPhotoToLoad.isRounded) {
						mBmp = getRoundedShape(mBmp);
					}
					mPhotoToLoad.imageView.post(new BitmapDisplayer(mBmp,
							mPhotoToLoad.imageView));

				}
				if (mPhotoToLoad.onUpdateIVListener != null) {
					mPhotoToLoad.onUpdateIVListener.onUpdate(true);
				}
				if (mPhotoToLoad.root != null) {
					mPhotoToLoad.root.post(new Runnable() {
						public void run() {
							mPhotoToLoad.root.setVisibility(View.VISIBLE);
						}
					});
				}
			} else {
				if (mPhotoToLoad.onUpdateIVListener != null) {
					mPhotoToLoad.onUpdateIVListener.onUpdate(false);
				}
			}
			super.onPostExecute(integer);
		}
	}
	 


	 /**
	  * FeedPosterAsyncTask is used to fetch feed images
	  * */
	 class FeedPosterAsyncTask extends AsyncTask<String, Integer, Integer> {

		 PhotoToLoad mPhotoToLoad;
		 Bitmap mBmp;
		 public FeedPosterAsyncTask(PhotoToLoad p) {
			 mPhotoToLoad = p;
		 }
		 /**
		  * seek passes through, so it picks the HTML scan used when the feed image is unusable.
		  */
		 protected Integer doInBackground(String... s) {
			 mBmp = getBitmapFromArticle(mPhotoToLoad.article_url, 
					 mPhotoToLoad.url, mPhotoToLoad.urlHash, 
					 mPhotoToLoad.title, mPhotoToLoad.seek);
			 return null;
		 }

		 /**
		  * Caches under urlHash. The feed display runs only when the tag equals urlHash, but root
		  * is made visible whenever the tag is a String. With no bitmap, the article URL is
		  * recorded as having no image.
		  */
		 protected void onPostExecute(Integer integer) {
			 if (mBmp != null) {
				 cache.put( mPhotoToLoad.urlHash, mBmp);
				 cacheFiles.add(mPhotoToLoad.urlHash);
				 if (mPhotoToLoad.imageView != null
						 && mPhotoToLoad.urlHash != null) {
					 if (mPhotoToLoad.imageView.getTag() != null && ( mPhotoToLoad.imageView.getTag() instanceof String)) {
						 if(  mPhotoToLoad.imageView.getTag() instanceof String){
						 if (((String)  mPhotoToLoad.imageView.getTag()).equals( mPhotoToLoad.urlHash)) {
							 mPhotoToLoad.imageView.post(new FeedBitmapDisplayer(mBmp,
									 mPhotoToLoad.holder));}
							} 
						 if ( mPhotoToLoad.root != null) {
								 mPhotoToLoad.root.post(new Runnable() {
									public void run() {
										mPhotoToLoad.root.setVisibility(View.VISIBLE);
									}
								});
					 }
					 }
				 }
			 } else if (mPhotoToLoad.article_url != null) {
					cacheArtcleWithNoImage.add(mPhotoToLoad.article_url);
			 }
			 super.onPostExecute(integer);
		 }
	 }
	 
	 /**
	  * Draws an opaque circle centered on the bitmap with radius height/2, then SRC_IN keeps
	  * source pixels only inside it. For 100 by 60, the circle is centered at (50,30) with radius
	  * 30, so the left and right margins become transparent.
	  */
	 public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
		    if (scaleBitmapImage == null) {
		    	return null;
		    }
		    Bitmap targetBitmap = Bitmap.createBitmap(scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight(),Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(targetBitmap);
		    int color = 0xFF0000FF;
		    Paint paint = new Paint();
		    Rect rect = new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight());
		    paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(color);
	        canvas.drawCircle(scaleBitmapImage.getWidth()/2, scaleBitmapImage.getHeight()/2,
	                scaleBitmapImage.getHeight()/2, paint);
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(scaleBitmapImage, rect, rect, paint);
		    return targetBitmap;
		}

	/**
	 * Ignores an empty title or URL and overwrites any earlier URL for the same title.
	 */
	public synchronized void addArticleImageUrlToCache(String title, String url) {
		if (title == null || title.equals("")) {
			return;
		}

		if (url == null || url.equals("")) {
			return;
		}
		articlesImageCache.put(title, url );
	}

	/**
	 * Returns null for an empty title or one never stored.
	 */
	public synchronized String getArticleImageUrlFromCache(String title) {
		String img_url = null;
		if (title == null || title.equals("")) {
			return img_url;
		}
		return articlesImageCache.get(title);
	}

	/**
	 * Below 1024 the request is ignored and scaling stays on.
	 */
	public void setScaleImages(boolean val) {
		mScaleImages = val;
		if (this.mRamSize < 1024 ) {
			mScaleImages = true;
		}
	}
}
