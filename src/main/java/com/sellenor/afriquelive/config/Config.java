package com.sellenor.afriquelive.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sellenor.camnews.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built-in values of the app. Category keys are lower-case, as they are stored in the database.
 */
public class Config {

	/** Base directory of stored favicons; set to the app files dir by FragmentsController. */
	public static String APP_DIR;

	/** Store link prefix; the package name is appended. */
	public static final String APP_LINK_PREFIX = "market://details?id=";

	/** Country opened by default (Cameroon), also used as the code of the reading history. */
	public static final String LOCAL_CODE = "CM";

	/** Favicon value kept for a feed whose icon cannot be fetched or decoded. */
	public static final String RSS_ICON = "rss_icon.png";

	/** User agents for feed and page requests; one is picked at random, so the list is never empty. */
	public static final List<String> WEB_AGENTS_LIST = Collections.unmodifiableList(Arrays.asList(
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
			"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15",
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
			"Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"));

	/** Categories whose server feeds are ignored (lower-case). None by default. */
	public static final List<String> LIB_BLACK_LIST = Collections.unmodifiableList(Arrays.<String>asList());

	/** Categories whose new articles may be announced in the news notification. */
	public static final List<String> NOTIF_FEED_WHITELIST = Collections.unmodifiableList(Arrays.asList("news"));

	/** URL parts of page images that are never taken as an article picture. */
	public static final Set<String> IMG_BLACKLIST = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"logo", "icon", "avatar", "banner", "pixel", "spacer", "/ads/")));

	/** Display name of each category. */
	public static final Map<String, Integer> CATEGORY_STRING_RESOURCES;

	/** Other names the server may give a category, mapped to the category. */
	public static final Map<String, String> CATEGORY_SYNONIMES;

	/** Default badge colour of each category. */
	public static final Map<String, String> FEED_HOME_COLORS;

	/** Flag drawable of each country (lower-case code). */
	public static final Map<String, Integer> FLAGS_RESOURCES;

	/** MIME type of the media file extensions embedded in an article. */
	public static final Map<String, String> MIME_MEDIA_TYPE;

	static {
		Map<String, Integer> res = new HashMap<String, Integer>();
		res.put("news", R.string.news);
		res.put("sport", R.string.sport);
		res.put("politics", R.string.politics);
		res.put("economy", R.string.economy);
		res.put("culture", R.string.culture);
		// The tables are wrapped unmodifiable, so these shared static values cannot change after
		// the class is loaded.
		CATEGORY_STRING_RESOURCES = Collections.unmodifiableMap(res);

		// Keys are category names as the server sends them. The map matches exact strings, so
		// accented and plain spellings are listed separately.
		Map<String, String> syn = new HashMap<String, String>();
		syn.put("actualite", "news");
		syn.put("actualites", "news");
		syn.put("actualité", "news");
		syn.put("actualités", "news");
		syn.put("infos", "news");
		syn.put("sports", "sport");
		syn.put("politique", "politics");
		syn.put("economie", "economy");
		syn.put("économie", "economy");
		CATEGORY_SYNONIMES = Collections.unmodifiableMap(syn);

		Map<String, String> colors = new HashMap<String, String>();
		// Colours are "#RRGGBB" text, one per key of CATEGORY_STRING_RESOURCES.
		colors.put("news", "#1976D2");
		colors.put("sport", "#388E3C");
		colors.put("politics", "#D32F2F");
		colors.put("economy", "#F57C00");
		colors.put("culture", "#7B1FA2");
		FEED_HOME_COLORS = Collections.unmodifiableMap(colors);

		Map<String, Integer> flags = new HashMap<String, Integer>();
		// Only "cm" has a flag here. get returns null for any other country code.
		flags.put("cm", R.drawable.cm);
		FLAGS_RESOURCES = Collections.unmodifiableMap(flags);

		// Keys are extensions without the dot, in lower case. The lookup is exact, so "MP3" finds
		// no type.
		Map<String, String> mime = new HashMap<String, String>();
		mime.put("mp3", "audio/mpeg");
		mime.put("ogg", "audio/ogg");
		mime.put("m4a", "audio/mp4");
		mime.put("aac", "audio/aac");
		mime.put("wav", "audio/wav");
		mime.put("mp4", "video/mp4");
		mime.put("webm", "video/webm");
		mime.put("ogv", "video/ogg");
		MIME_MEDIA_TYPE = Collections.unmodifiableMap(mime);
	}

	/** Picture shown in the player notification when the station has no logo yet. */
	public static Bitmap getDefaultAlbumArt(Context context) {
		// The picture is decoded again on each call; nothing is cached here.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.def_radio_icon);
	}
}
