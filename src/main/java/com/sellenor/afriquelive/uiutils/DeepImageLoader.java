/*
 * Loads article thumbnails, trying a disk cache first, then a download, and for article images a
 * jsoup scrape of the article page when the given image URL fails a probe. Each downloaded image
 * is saved under its hash as a PNG, crop-scaled to MAX_WIDTH x MAX_HEIGHT and stored in a static
 * in-memory map that all instances share. A background thread takes PhotoToLoad tasks from a
 * locked queue, loads each through getBitmapFromArticle, and posts a BitmapDisplayer to the
 * ImageView only if the view's tag still equals the task's hash. The constructor runs init, which
 * sets the cache directories, settings, size limits and similarity service that the other methods
 * rely on.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.uiutils.ScalingUtilities.ScalingLogic;
import com.sellenor.afriquelive.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.ricecode.similarity.JaroWinklerStrategy;
import net.ricecode.similarity.SimilarityStrategy;
import net.ricecode.similarity.StringSimilarityService;
import net.ricecode.similarity.StringSimilarityServiceImpl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/***
 * 
 * Extract an image from url
 */
public class DeepImageLoader {

	private final static String TAG = DeepImageLoader.class.getName();

	final int REQUIRED_SIZE = 120;
	private Context ctxt;
	
	/**
	 * Static, so shared by every instance. getBitmap keys it by the SHA-1 of the image URL, while
	 * getBitmapFromArticle and the loader thread key it by the caller's url_hash.
	 */
	private static ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
	private static ConcurrentHashMap<String, String> articlesImageCache = new ConcurrentHashMap<String, String>(); // to store article's image url
	private static ArrayList<String> potentialImg = new ArrayList<String>();
	/**
	 * Filled from the cache directory listing in init and replaced on each init; downloads append
	 * the names they save.
	 */
	private static List<String> cacheFiles = null;
	/**
	 * SHA-1 hashes of image URLs already returned by getImageUrlFromHtml, so later scrapes skip
	 * them; init resets it to empty for each new instance.
	 */
	private static List<String> cacheFoundBmp = null;
	private static List<String> cacheRejectedFiles = null;
	private static List<String> cacheArtcleWithNoImage = null;
	private static File cacheDirInstar = null;
	private SimilarityStrategy mStrategy = null;
	private StringSimilarityService mSimService;
	
	
	boolean mScaleImages = true;
	boolean mHideEmpty = false;
	int stub_id = 0;

	private File cacheDir;

	public static ConcurrentHashMap<String, Bitmap> getCache() {
		return cache;
	}
	public static ConcurrentHashMap<String, String> getArticleImageCache() { return articlesImageCache; }

	/**
	 * Defaults only: init overwrites these with max_width and max_height, so after construction
	 * the scaling target is 130x130 unless the setters are called.
	 */
	int MAX_WIDTH = 600;
	int MAX_HEIGHT = 2220;

	/**
	 * Copied when the fields are initialised, before init runs, so these keep 600 and 2220 and act
	 * as decode bounds for downloads.
	 */
	int DEF_WIDTH = MAX_WIDTH;
	int DEF_HEIGHT = MAX_HEIGHT;
	
	/**
	 * Size passed to ScalingUtilities.probeResource when checking whether an image URL yields a
	 * bitmap.
	 */
	int IMG_DEF_WIDTH = 250; // pixels for default size for probe function
	int IMG_DEF_HEIGHT = 250;
	
	/**
	 * Smallest width and height, from HTML attributes or inline style, for which a scraped image
	 * is returned straight away.
	 */
	final int MIN_WIDTH = 230; // for minimum images size that we accept
	final int MIN_HEIGHT = 230;
	
	final boolean IMG_SCALE = false;
	
	Settings mSettings = null;
	float max_width = 130;
	float max_height = 130;
	PhotosQueue photosQueue = new PhotosQueue();
	/**
	 * init gives this thread a priority one below normal.
	 */
	PhotosLoader photoLoaderThread = new PhotosLoader();

	public DeepImageLoader(Context context) {

		init(context);
	}

	private void init(Context context) {
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		ctxt = context;

		/** Find the dir to save cached images */
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"data/africalive");
		else
			cacheDir = context.getCacheDir();
		
		// fall back to the app storage dir
		if (cacheDir == null) {
			cacheDir = Utils.getStorageDir();
		}
		
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		
		// Created once per process and wrapped as synchronized lists, because they are static and
		// shared across instances.
		if (cacheArtcleWithNoImage == null)
			cacheArtcleWithNoImage = Collections
					.synchronizedList(new ArrayList<String>());		
		
		if(cacheRejectedFiles == null)
		cacheRejectedFiles = Collections
				.synchronizedList(new ArrayList<String>());		
		
		// Rebuilt only when never set or when the directory has been deleted; otherwise the
		// earlier instance's choice stays.
		if (cacheDirInstar == null || !cacheDirInstar.exists()) {
			/** Find the dir to save cached images */
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED))
				cacheDirInstar = new File(
						android.os.Environment.getExternalStorageDirectory(),
						"data/africalive/instar");
			else
				cacheDirInstar = context.getApplicationContext().getCacheDir();
			if (!cacheDirInstar.exists())
				cacheDirInstar.mkdirs();
		}

		mSettings = Settings.getInstance(ctxt);

		cacheDir.list();
		// File.list returns null when the directory cannot be read, so both that case and the
		// exception path fall back to an empty list.
		if (cacheDir.list() != null) {
			try {
				cacheFiles = new ArrayList<String>(
						Arrays.asList(cacheDir.list()));
			} catch (NullPointerException e) {
				cacheFiles = new ArrayList<String>();
			}
		} else {
			cacheFiles = new ArrayList<String>();
		}
		cacheFoundBmp = new ArrayList<String>();

		// Keeps the int limits in step with the float fields, whose defaults are 130.
		MAX_WIDTH = (int) max_width;
		MAX_HEIGHT = (int) max_height;
		
		mStrategy = new JaroWinklerStrategy();
        mSimService = new StringSimilarityServiceImpl(mStrategy);
	}

	/**
	 * Affects only later decoding; bitmaps already in the memory cache keep their old size.
	 */
	public void setMax_width(float max_width) {
		this.max_width = max_width;
		MAX_WIDTH = (int) max_width;
	}

	public void setMax_height(float max_height) {
		this.max_height = max_height;
		MAX_HEIGHT = (int) max_height;
	}

	public void addCacheBitmap(Bitmap bmp, String hash) {
		cache.put(hash, bmp);
	}

	/**
	 * Returns null for a null or empty URL, when offline with no disk copy, or when the download
	 * fails. The SHA-1 of the URL serves as both file name and cache key.
	 */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = null;

		if (url == null || url.equals("")) {
			bitmap = null;
		}

		else {
			String filename = Utils.getSHA1(url);
			File f = null;
			
			/** Step 1 - try to find image on disk */
			try {
				f = new File(cacheDir, filename);
				// Passes false for ignoreSmall; a successful disk decode is crop- or fit-scaled
				// and returned without being put in the memory cache.
				bitmap = decodeFile(f, false);
			if (bitmap != null){
				/** It's already on disk */
				return bitmap;
			}	
			} catch (NullPointerException e) {
				Log.d(TAG, "feedReaderAsync  getMediaDB() leave for ");
			}
			
			if (!Utils.isConnected(ctxt)) {
				bitmap = null;
			} 
			else {
				/** It's not found on disk */
				/** Step 2 - try download */
				bitmap = null;
				try {
					InputStream is = (InputStream) new URL(url).openStream();
					bitmap = ScalingUtilities.decodeResource(is, DEF_WIDTH, DEF_HEIGHT, true);
					if (bitmap != null) {
						OutputStream outStream = new FileOutputStream(f);
						// PNG is lossless, so the quality value 100 has no effect; the file keeps
						// the decoded image before scaling.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.close();
						Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap,
								MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP);
						// The full-size decode is released once it has been written to disk and
						// scaled; only the scaled copy is cached and returned.
						bitmap.recycle();
						cache.put(filename, scaledBitmap);
						cacheFiles.add(filename);
						return scaledBitmap;
					}
				} catch (Exception ex) {
					// return whatever was decoded before the failure
				}
			}
		}

		return bitmap;
	}

	/**
	 * Get image from url, store it and return Bitmap
	 * 
	 * @param article_url
	 * @param img_url
	 * @param url_hash
	 * @return Bitmap
	 */
	public Bitmap getBitmapFromArticle(String article_url, String img_url, String url_hash) {
		Bitmap bitmap = null;
		boolean img_url_is_ok = false;

		File f = null;
		if (url_hash != null && !url_hash.equals("")) {

			String filename = url_hash;
			try {
				f = new File(cacheDir, filename);
				/** Step 1 - try to find image on disk */
				if (f.exists()) {
					bitmap = decodeFile(f);
					Log.d(TAG,
							"From disk(" + bitmap.getHeight() + "x"
									+ bitmap.getWidth() + ") " + f.getPath());
					if (bitmap != null) {
						/** It's already on disk */
						return bitmap;
					}
				}
			} catch (NullPointerException e) {
				Log.d(TAG, "getBitmapFromArticle  getMediaDB() leave for ");
			}
			
		}

		if (!Utils.isConnected(ctxt)) {
			bitmap = null;
		} 
		else {
			/** Step 2 - try download */
			try {
				/** Step 1 - check if the image url exists */
				if (img_url != null && !img_url.equals("") && ScalingUtilities.probeResource(img_url, IMG_DEF_WIDTH, IMG_DEF_HEIGHT)!=null)
					img_url_is_ok = true;
				
				/** Step 2 - if img_url is incorrect or empty, use jsoup */
				if (article_url != null && !article_url.equals("") && img_url_is_ok == false) {
					// A scraped URL replaces img_url; if the scrape finds nothing, the unprobed
					// img_url is still tried below.
					String image_big = getImageUrlFromHtml(article_url);
					if (image_big != null) {
						image_big = Utils.removeBMIShit(image_big);
						img_url = image_big;
					}	
				}
		
				if (img_url != null && !img_url.equals("")) {
					InputStream is = (InputStream) new URL(img_url).openStream();
					bitmap = ScalingUtilities.decodeResource(is, DEF_WIDTH, DEF_HEIGHT, false);
					if (bitmap != null) {
						OutputStream outStream = new FileOutputStream(f);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.close();
						Bitmap scaledBitmap = bitmap;
						// With scaling off, the decoded bitmap is cached and returned at its
						// decoded size, bounded by DEF_WIDTH x DEF_HEIGHT.
						if (mScaleImages == true) {
							scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap,
									MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP);
							bitmap.recycle();
						}
						cache.put(url_hash, scaledBitmap);
						cacheFiles.add(url_hash);
						Log.d(TAG,
								"From site(" + scaledBitmap.getHeight() + "x"
										+ scaledBitmap.getWidth() + ") "
										+ f.getPath());
						return scaledBitmap;
					}
				}
			} catch (Exception ex) {
				Log.d(TAG, "getBitmapFromArticle: getting: "+img_url + " failed! Exception: " + ex.toString());
				bitmap = null;
			}
		}

		return bitmap;
	}

	/*** 
	 * get the first big enough image from url using jsoup
	 * @param url of the article's page
	 * @return url of the image
	 */
	public String getImageUrlFromHtml(String url) {

		
		// Local list; the static field of the same name is not touched here.
		ArrayList<String> potentialImg = new ArrayList<String>();
		
		String imgUrl = null;
		
		
		int width = 0;
		int height = 0;

		try {

			Document doc = Jsoup.connect(url)
					.userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) "
							+ "AppleWebKit/537.36 (KHTML, like Gecko) "
							+ "Chrome/32.0.1664.3 Safari/537.36")
					.timeout(3000).get();

			Element body = doc.body();

			// The ~= selector is a regex find, so any src containing .png, .jpg or .jpeg in any
			// case matches; "abs:src" below resolves relative paths against the page URL.
			Elements media = body.select("img[src~=(?i)\\.(png|jpe?g)]");

			for (Element src : media) {
				
				String img_src = src.attr("abs:src");
								
				if (img_src.equals(""))
					continue;
				
				/*********** EXCLUDE USELESS IMAGES ********/
			
				if (img_src.contains("logo"))
					continue;
				if (img_src.contains("click"))
					continue;
				
				if(img_src.contains("svg"))
					continue;
				
				if(img_src.contains("icon"))
					continue;
								
				
				if (src.tagName().equals("img")) {
					
					imgUrl = src.attr("abs:src");

				
				    String bmp_hash =  Utils.getSHA1(imgUrl);
					/**
					 * Skip this image if it's already investigated
					 */
				    if (cacheFoundBmp.contains(bmp_hash)) 
				       continue;
				    

					String width_str = src.attr("width");
					String height_str = src.attr("height");
					
					
					/**
					 *  process style for non-default size images
					 */
					if (width_str.equals("") && height_str.equals("")){
						String style_str = src.attr("style");
							if (!style_str.equals("")){
								String [] styleValues = style_str.split(";");
							
								for (String value: styleValues){
									String[] pair = value.split(":");
									if (pair.length < 2)
										continue;
									if (pair[0].trim().equalsIgnoreCase("width")) {
										width_str = pair[1].trim();
										// Units are stripped without conversion, so "50%" becomes
										// "50" and is then compared as if it were pixels.
										width_str = width_str.replaceAll("px|%|em", "");											
									}								
									if (pair[0].trim().equalsIgnoreCase("height")) {
										height_str = pair[1].trim();
										height_str = height_str.replaceAll("px|%|em", "");
									}
									if (!width_str.equals("") && !height_str.equals(""))
										break;
								}
							}
							potentialImg.add(Utils.removeBMIShit(imgUrl));
					}			
					
					if (width_str.equals("") || height_str.equals("") || width_str==null || height_str == null)
						continue;
					
					// A non-integer value such as "12.5" cannot be parsed, so that image is
					// skipped.
					try {
						width = Integer.parseInt(width_str.trim());
						height = Integer.parseInt(height_str.trim());
					} catch (NumberFormatException e) {
						continue;
					}
	
					/**
					 * Skip any image smaller than MIN_WIDTH x MIN_HEIGHT
					 */
					if (width >= MIN_WIDTH && height >= MIN_HEIGHT) {
						// Recorded so later articles handled by this instance do not get the same
						// image, such as a shared banner.
						cacheFoundBmp.add(bmp_hash);
						
						return  Utils.removeBMIShit(imgUrl);
						

					}
				}
			}

		} 
		catch (IOException e) {
			return null;
		} 
		catch (Exception e) {
			return null;
		}

		/* only the first potential image is probed */
		Iterator<String> iterator = potentialImg.iterator();
		if (iterator.hasNext()) {
			String tmpUrl = iterator.next();
			if(ScalingUtilities.probeResource(tmpUrl, IMG_DEF_WIDTH, IMG_DEF_HEIGHT)!=null){
				return tmpUrl;
			}
		}

		return null;
	}
	
	
	/**
	 * Decodes within MAX_WIDTH x MAX_HEIGHT with ignoreSmall true, then rescales. An image under
	 * 115 pixels on both sides, e.g. 100x80, uses FIT instead of CROP. The result is non-null only
	 * when mScaleImages is true.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap resizedResource = ScalingUtilities.decodeResource(f, MAX_WIDTH,
				MAX_HEIGHT, ScalingLogic.CROP, true);
		Bitmap res_scaeled = null;
		if(resizedResource != null){
			if (mScaleImages == true) {
				ScalingLogic sl = ScalingUtilities.ScalingLogic.CROP;
				
				if ( resizedResource.getWidth() < 115 && resizedResource.getHeight() < 115)
					sl = ScalingUtilities.ScalingLogic.FIT;				
				
				res_scaeled = ScalingUtilities.createScaledBitmap(resizedResource, MAX_WIDTH,
						MAX_HEIGHT, sl);
				resizedResource.recycle();
			}
		}
		return res_scaeled;
	}
	

	/**
	 * Same scaling rule as the one-argument version, but it rescales whatever mScaleImages is set
	 * to and lets the caller choose ignoreSmall.
	 */
	private Bitmap decodeFile(File f, boolean ignoreSmall) {

		// decode image
		Bitmap resizedResource = ScalingUtilities.decodeResource(f, MAX_WIDTH,
				MAX_HEIGHT, ScalingLogic.CROP, ignoreSmall);
		if (resizedResource != null) {
			ScalingLogic sl = ScalingLogic.CROP;
			if(resizedResource.getWidth() < 115 && resizedResource.getHeight() < 115)
				sl =ScalingLogic.FIT;
			
			Bitmap res_scaeled = ScalingUtilities.createScaledBitmap(resizedResource,
					MAX_WIDTH, MAX_HEIGHT, sl);
			resizedResource.recycle();
			return res_scaeled;
		}
		return resizedResource;
	}	
	
	/** displays bitmap in the UI thread */
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		OnImageViewUpdatedListener mOnUpdateList;

		public BitmapDisplayer(Bitmap b, ImageView i,
		    OnImageViewUpdatedListener onUpdateList) {
		    bitmap = b;
		    imageView = i;
		    mOnUpdateList = onUpdateList;
		}

		public void run() {

		    if (bitmap != null) {
		    	imageView.setVisibility(View.VISIBLE);
		    	ImageLoader.setImageBitmapWithFade(imageView, bitmap);
		    	if (mOnUpdateList != null)
		    		mOnUpdateList.onUpdate(true);
		    }
		  
	    	else if (mHideEmpty == true) {
		    	imageView.setVisibility(View.GONE);
		    	imageView.requestLayout();
		    	if (mOnUpdateList != null)
		    		mOnUpdateList.onUpdate(false);
		    }
		}
	}

	/* Task for the queue */
	private class PhotoToLoad {
		public String url;
		public String pageUrl;
		public String imgTag;
		public ImageView imageView;
		public OnImageViewUpdatedListener onUpdateIVListener;
	}

	class PhotosQueue {
		/**
		 * Shared by the loader thread and any producers; each access that changes it synchronizes
		 * on the list itself.
		 */
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

	}

	class PhotosLoader extends Thread {

		/**
		 * Waits on the list while it is empty, then removes one task under the lock and loads it
		 * off the UI thread. The loop ends on an InterruptedException from wait or when the
		 * interrupt flag is found set.
		 */
		public void run() {
		    try {
			    while (true) {
			        // thread waits until there are images in the
				    // queue to be retrieved

				    if (photosQueue.photosToLoad.size() == 0) {
				        synchronized (photosQueue.photosToLoad) {
				            photosQueue.photosToLoad.wait();
				        }
				    }
				
				if (photosQueue.photosToLoad.size() != 0) {
					PhotoToLoad photoToLoad;
		
				    synchronized (photosQueue.photosToLoad) {
				        photoToLoad = photosQueue.photosToLoad.remove();
				    }
				    Bitmap bmp = getBitmapFromArticle(photoToLoad.pageUrl,
				        photoToLoad.url, photoToLoad.imgTag);
				    
				    if (bmp != null) {
				    	cache.put(photoToLoad.imgTag, bmp);
				        cacheFiles.add(photoToLoad.imgTag);
				    }
				
				    // The tag check stops a late result from being shown on a view that has since
				    // been reused for a different image hash.
				    if ( photoToLoad.imageView != null && photoToLoad.imgTag != null
				        && photoToLoad.imageView.getTag() != null
				        && ((String)photoToLoad.imageView.getTag()).equals(photoToLoad.imgTag) ) {
				    	
					    BitmapDisplayer bd = new BitmapDisplayer(bmp,
					        photoToLoad.imageView, photoToLoad.onUpdateIVListener);
					    // post runs the displayer on the view's UI thread, since views must not be
					    // touched from this thread.
					    photoToLoad.imageView.post(bd);
				
				    }
				}
				// Thread.interrupted also clears the flag, so the interrupt is acted on only once.
				if (Thread.interrupted())
				    break;
			}
		} catch (InterruptedException e) {
		}	
	  }
	}

	
	/**
	 * Clears only the memory map; files on disk and the cacheFiles list stay, so later loads read
	 * from disk again.
	 */
	public static void clearBitmapsCache() {
		cache.clear();
	}	
}
