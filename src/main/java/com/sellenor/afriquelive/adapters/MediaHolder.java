/*
 * Binds one feed comment row in a RecyclerView and renders its attached media. setMedia reads the
 * media map's "type" to decide what to show: a picture, a video thumbnail with a play overlay, an
 * audio row, or a link preview whose title and image come from OpenGraph data fetched on a
 * background AsyncTask. Click, long-click and touch listeners read that map back from the view
 * tag. They open external players, show a zoomable preview dialog, ban media locally or report it
 * through FeedManager, and like and unlike taps update counts through the owning MediaAdapter. The
 * Picasso instance, settings, banned-media DAO, media map cache and OpenGraph cache are static and
 * shared by every holder. Each new holder rebuilds some of these statics, so the constructor must
 * run before setMedia, which depends on them.
 */
package com.sellenor.afriquelive.adapters;

import com.jakewharton.picasso.OkHttp3Downloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.net.OpenGraph;
import com.sellenor.afriquelive.net.OpenGraphData;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.OverlayTransformation;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Each instance keeps direct references to its row's child views, so binding a new row only
 * changes visibility, tags, listeners and content on views found once in the constructor.
 */
public class MediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
	public View mRootView;
	public View media_layout;
	public LinearLayout comment_container;
	public View commentRoot;
	public LinearLayout embedded_player;
	public LinearLayout media_data_layout;
	public ImageView media;
	public RelativeLayout media_stats;
	public TextView media_title;
	public ImageView media_thumb;
	View.OnClickListener mAvatarListener;
	Context mContext;
	/**
	 * Static and reassigned by every constructor. The like and unlike handlers read the user key
	 * from it, and abuse reports read the user email from it.
	 */
	private static Settings mSettings = null;
	private static final String TAG = MediaHolder.class.getName();
	/**
	 * Replaced whenever a holder is built. setMedia asks it whether a title and file pair is
	 * banned, and the picture long-press menu adds entries to it.
	 */
	public static MyBannedMediaDao mMyBannedMediaDao;
	MediaAdapter mInstance;
	PrettyTime mPrettyTime;
	/**
	 * One loader shared by all holders and rebuilt by each constructor, so later loads go through
	 * the most recently built instance. Its memory cache is 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	static Picasso mPicasso;
	static SimpleDateFormat mSimpleDateFormater;
	static SimpleDateFormat mSimpleDateFormaterUTC;
	static ImageLoader imageLoader = null;
	private LayoutInflater inflater = null;
	private static List<HashMap<String, Object>> mEmbeddedMediaData = new ArrayList();
	/**
	 * Media maps keyed by the int that setMedia receives as index. The first map stored for a key
	 * is kept, and later binds with the same key reuse it, so view references put into it belong
	 * to whichever holder bound that key last.
	 */
	private static Map<Integer, HashMap<String, Object>> mEmbeddedPlayDataMap = new HashMap<Integer, HashMap<String, Object>>();
	/**
	 * Synchronized because AsyncTask workers read and write it off the UI thread. It is keyed by
	 * page URL and holds only non-null results, so a failed fetch is tried again on the next bind.
	 */
	private static Map<String, OpenGraphData> mOpenGraphDataCache = Collections.synchronizedMap(new HashMap<String, OpenGraphData>());
	View.OnClickListener mListener;
	LinearLayout.LayoutParams layoutParamsLeft =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
	LinearLayout.LayoutParams layoutParamsRight =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
	static List<String> mFailedAvatar = new ArrayList<String>();
	/**
	 * Holds the most recent preview dialog; each previewImage call replaces it.
	 */
	private Dialog mAvatarDialog;
	static Map<String, String> mDataHolder = new HashMap<String, String>();
	private static HashMap<String, Object> mEmbeddedPlayData = null;
	/**
	 * Shared parser used by notifyMediaAbuse to turn the entry's media JSON into a map and back.
	 */
	private static final Gson gson = new Gson();
	
	/**
	 * Looks up every child view once, then resets the shared static helpers (settings, loader,
	 * DAO, Picasso) as a side effect. The listeners are stored for the row's avatar and general
	 * clicks.
	 */
	public MediaHolder(Context ctx, MediaAdapter adapter, View vi, View.OnClickListener avatarListener, 
			View.OnClickListener listener) {
		super(vi);
		mContext = ctx;
		mRootView = vi;
		media_layout = (View) vi.findViewById(R.id.mediaLayout);
		comment_container = (LinearLayout) vi.findViewById(R.id.commentContainer);
		commentRoot = (View) vi.findViewById(R.id.commentRoot);
		embedded_player = (LinearLayout) vi.findViewById(R.id.embeddedPlayer);
		media_data_layout = (LinearLayout) vi.findViewById(R.id.mediaData);
		media_stats = (RelativeLayout) vi.findViewById(R.id.media_stats);
		media_title = (TextView) vi.findViewById(R.id.mediaTitle);
		media_thumb = (ImageView) vi.findViewById(R.id.mediaThumb);
		mSettings = Settings.getInstance(mContext);
		media = (ImageView) vi.findViewById(R.id.media);
		imageLoader = new ImageLoader(mContext);
		mAvatarListener = avatarListener;
		mListener = listener;
		mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
                mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mMyBannedMediaDao = new MyBannedMediaDao(mContext);
		mInstance = adapter;
		inflater = ( LayoutInflater )ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The downloader comes from APIClient's OkHttp client, so image requests use that client's
		// configuration rather than Picasso's default.
		mPicasso = new Picasso.Builder(mContext)
            	         .downloader(new OkHttp3Downloader(APIClient.getOkHttpClient()))
            	         .memoryCache(new com.squareup.picasso.LruCache(10*1024*1024))
            	         .build();
	}

	/**
	 * Entry point for a user comment. Only index, author, comment, created and media influence
	 * what is shown. If the comment text is itself a URL, the given media map is discarded and
	 * replaced with a synthetic one, so the link-preview branch of the four-argument setMedia is
	 * taken.
	 */
	public void setMedia(int index,
			             String author, 
			             String comment, 
                                     String pub_date, 
                                     String created,
                                     String avatar_url,
                                     HashMap<String, Object> media, 
                                     UserComment ucomment) {
                boolean isUrl = Utils.isURL(comment);
                // This HTML-styled author string is used only as part of the cache key below.
                String s = "<b><u><font color='#462e29'>" + author + "</font></u></b>" ;
                commentRoot.setVisibility(View.VISIBLE);
                if (isUrl) {
                    // A fresh map is built here, so a URL comment never carries "name",
                    // "thumbnail" or "duration". Its preview text comes entirely from OpenGraph.
                    media = new HashMap<String , Object>();
                    media.put("type","url");
                    media.put("url", comment);
                }
                media_layout.setVisibility(View.GONE);
                this.media.setVisibility(View.GONE);
                // For example, index 3 with created "c1" hashes the string "3" + s + "c1". The key
                // changes whenever the position, author or creation value changes, and it selects
                // the slot in mEmbeddedPlayDataMap.
                int key = (index + s + created).hashCode();
                // "not_me" makes pictures offer the ban and report menu on long-press instead of
                // delete. The original index is passed on as the adapter position used for stats.
                setMedia("not_me", key, index, media);
		
	}
	
	/**
	 * who selects the long-press behaviour for pictures ("me", "not_me", anything else). index is
	 * the cache key and position is the adapter position used to look up the stats entry.
	 */
	public void setMedia(String who, int index, int position, HashMap<String, Object> media_data) {
		// Hiding both views first clears whatever a recycled holder showed for its previous row.
		// Each branch below then makes visible only what it needs.
		media_layout.setVisibility(View.GONE);
		media.setVisibility(View.GONE);
        	// With a null map nothing else happens here, including the like, unlike and view-count
        	// refresh at the end, which lives inside this block.
        	if (media_data != null) {
            	    // Stores the map on first sight. On a repeat key, the stored map takes over
            	    // from the one passed in, so puts made on an earlier bind are still present.
            	    if (!mEmbeddedPlayDataMap.containsKey(index)) 
            		    mEmbeddedPlayDataMap.put(index, media_data);
            	    else if (mEmbeddedPlayDataMap.get(index) != null)
                        media_data = mEmbeddedPlayDataMap.get(index);
			String file_type;
            	    String file;
            	    String title;
                    String duration;
                    String thumbnail;
                    file_type = null;
                    file = null;
                    title = null;
                    duration = null;
                    thumbnail = null;
            	    if (media_data != null) {
            		if (media_data.containsKey("type"))
            			file_type = (String) media_data.get("type");
            		if (media_data.containsKey("name"))
            			title = (String) media_data.get("name");
        			if (media_data.containsKey("thumbnail"))
                        thumbnail = (String) media_data.get("thumbnail");
                        // The duration arrives as a Double, the usual type for JSON numbers parsed
                        // into Object values. intValue truncates it, so 125.7 becomes 125 before
                        // formatting.
                        if (media_data.containsKey("duration"))
                        	duration = Utils.getTotalDuration(((Double) media_data.get("duration")).intValue());
                        // Stored paths are relative, so the media host base is prepended. For
                        // url-type maps this also yields a non-null file, which lets them pass the
                        // check below even though their branch reads the raw "url" instead.
                        if (media_data.containsKey("url"))
                            file = "https://media.example/" + (String) media_data.get("url");
            		// Overwrites the raw thumbnail read above with the host-prefixed path, which
            		// is the value the video branch loads.
            		if (media_data.containsKey("thumbnail"))
            			thumbnail = "https://media.example/" + (String) media_data.get("thumbnail");
            	    } else {
	            	media_layout.setVisibility(View.GONE);
					media.setVisibility(View.GONE);
			        media_thumb.setImageResource(0);
			        media.setTag(0);
			        media_title.setText("");
	            }
			
            	    // Both a file and a type are needed. A map without "url" or "type" leaves the
            	    // media hidden, while the stats below are still refreshed.
            	    if (file != null && file_type != null) {
            	        if (file_type.equals("image/jpeg") || file_type.equals("image/jpg") ||
	            	    		file_type.equals("image/png")) {
	            	    	media.setOnClickListener(pictureClickListener);
	            	    	// "me" offers deletion of one's own picture, "not_me" offers ban or
	            	    	// report, and any other value gives a long-press that does nothing.
	            	    	if (who.equals("me"))
	            	    		media.setOnLongClickListener(myPictureLongClickListener);
	            	    	else if (who.equals("not_me"))
	            	    		media.setOnLongClickListener(pictureLongClickListener);
	            	    	else
	            	    		media.setOnLongClickListener(voidLongClickListener);
	            	    	// The map becomes the view tag, because every listener reads its data
	            	    	// from v.getTag().
	            	    	media.setTag(media_data);
		    	           	media.setVisibility(View.VISIBLE);
		        	       	media_stats.setVisibility(View.VISIBLE);
		        	       	// Banned pictures keep their listeners but stay hidden. Otherwise the
		        	       	// image is scaled into the box given by the two dimension resources,
		        	       	// and centerInside keeps its aspect ratio.
		        	       	if (!mMyBannedMediaDao.isBanned(title, file)) {
			        	    	int width = (int)mContext.getResources().getDimension(R.dimen.media_img_width);
			        	    	int height = (int)mContext.getResources().getDimension(R.dimen.media_img_height);
			        	    	mPicasso.load(file)
	                                 .placeholder(R.drawable.progress_animation)
	                                 .resize(width, height)
	                                 .centerInside()
	                                 .into(media, new Callback() {
	            	                    @Override
	                                    public void onSuccess() {
	                                    }
	            	                    @Override
	                                    public void onError()
	            	                    {
			        		                // A failed download hides the view instead of leaving
			        		                // the placeholder animation running.
			        		                media.setVisibility(View.GONE);
			        	                }
			        	            });
		        	       	} else
		        	       		media.setVisibility(View.GONE);
	            	    }
	    	        // This test starts a new chain separate from the picture check. An image type
	    	        // runs through it without matching any of the three branches.
	    	        if (file_type.equals("video/mp4")) {
		        	    media.setOnClickListener(mp4ClickListener);
			        	media_stats.setVisibility(View.VISIBLE);
			        	media.setTag(media_data);
			        	media.setVisibility(View.VISIBLE);
			        	if (!mMyBannedMediaDao.isBanned(title, file)) {
		        	   		// A video without a thumbnail stays visible and clickable, but no
		        	   		// image is loaded into it here.
		        	   		if (thumbnail != null && !thumbnail.equals("")) {
		                		int width = (int)mContext.getResources().getDimension(R.dimen.media_img_width);
		                		int height = (int)mContext.getResources().getDimension(R.dimen.media_img_height);
		                		// The thumbnail passes through OverlayTransformation with the
		                		// play_overlay drawable before being resized to the same box as
		                		// pictures.
		                		mPicasso.load(thumbnail)
	                            .placeholder(R.drawable.progress_animation)
	                            .transform(new OverlayTransformation(mContext,R.drawable.play_overlay))
	                            .resize(width, height)
	                            .into(media, new Callback() {
		                                @Override
		                                public void onSuccess() {
		                                }
		                                @Override
		                                public void onError()
		                                {
		                                	media.setVisibility(View.GONE);
		                                 }
		                             });
		        	        }
			        	} else
			        		media.setVisibility(View.GONE);
			        	
			        } else if (file_type.equals("audio/mp3")){
			        	// The holder's own layouts are stored in the map so that
			        	// mediaTouchEventListener can find media_data_layout from the tag when it
			        	// highlights the pressed row.
			        	media_data.put("embeddedPlayer",	embedded_player);
			        	media_data.put("media_data_layout",	media_data_layout);
			        	media_layout.setVisibility(View.VISIBLE);
			        	media_stats.setVisibility(View.VISIBLE);
			        	// Audio has no picture; a fixed headphone icon stands in as the thumbnail,
			        	// and the click target covers the image, thumbnail and title views.
			        	media_thumb.setImageResource(R.drawable.ic_action_headphones);
			        	media.setOnClickListener(mp3ClickListener);
			        	media.setOnTouchListener(mediaTouchEventListener);
			        	media.setTag(media_data);
			        	media_thumb.setOnClickListener(mp3ClickListener);
			        	media_thumb.setOnTouchListener(mediaTouchEventListener);
			        	media_thumb.setTag(media_data);
		        		String media_text = title;
                                        // Title and duration are combined as HTML, with the
                                        // duration on a second line in small grey text.
                                        media_text += "<br><small><font color='#9b9b9b'>" + duration + "</font></small>";
                                        media_title.setText(Html.fromHtml(media_text));
		        		media_title.setOnClickListener(mp3ClickListener);
		        		media_title.setOnTouchListener(mediaTouchEventListener);
		        	   	media_title.setTag(media_data);	
			        	
			        } else if (file_type.equals("url")){
			        	// Same view references as the audio branch, so the touch highlight works
			        	// for links too.
			        	media_data.put("embeddedPlayer",	embedded_player);
			        	media_data.put("media_data_layout",	media_data_layout);
       		        	media.setOnClickListener(urlClickListener);
		        		media.setOnTouchListener(mediaTouchEventListener);
		        		media.setTag(media_data);
		        		media_thumb.setOnClickListener(urlClickListener);
		        		media_thumb.setOnTouchListener(mediaTouchEventListener);
		        		media_thumb.setTag(media_data);
                    media_title.setOnClickListener(urlClickListener);
                    media_title.setOnTouchListener(mediaTouchEventListener);
                    media_title.setTag(media_data);
                    media_layout.setVisibility(View.VISIBLE);
                    media_thumb.setImageResource(R.drawable.ic_action_link);
                    // The raw page URL, without the host prefix, is what the preview fetch and
                    // urlClickListener use.
                    String url = (String)media_data.get("url");
                    // Load webpreview data
                    loadOpenGraphData(this, url);
			        }
            	    }
                    // Set COMMMENT STATS
                    Map<String, String> entry = mInstance.getEntry(position);
                    setLikes(entry);
                    setUnLikes(entry);
                    setViewCount(entry);
            
        	}
		
	}

	/**
	 * Tags the likes view with the whole entry so likeClickListener can read the comment and feed
	 * identifiers. Missing entries, empty entries or entries without a "likes" key leave the view
	 * untouched.
	 */
	public void setLikes(Map<String, String> entry) {
            if (entry != null && !entry.isEmpty()) {
                if (entry.containsKey("likes") && media_stats != null) {
                    View view = media_stats.findViewById(R.id.likes);
                    view.setTag(entry);
                    view.setOnClickListener(likeClickListener);
                    // The text change is posted to the view's message queue and runs on the UI
                    // thread after the current bind returns.
                    media_stats.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView likesText = (TextView)media_stats.findViewById(R.id.likesText);
                            likesText.setText((String)entry.get("likes"));
                        }
                    });
                }
            }
        }
        
        /**
         * Mirror of setLikes for the "unlikes" key, wiring unlikeClickListener and unlikesText.
         */
        public void setUnLikes(Map<String, String> entry) {
            if (entry != null && !entry.isEmpty()) {
                if (entry.containsKey("unlikes") && media_stats != null) {
                    View view = media_stats.findViewById(R.id.unlikes);
                    view.setTag(entry);
                    view.setOnClickListener(unlikeClickListener);
                    media_stats.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView unlikesText = (TextView)media_stats.findViewById(R.id.unlikesText);
                            unlikesText.setText((String)entry.get("unlikes"));
                        }
                    });
                }
            }
        }
        
        /**
         * View counts are display-only, so unlike the two methods above no tag or click listener
         * is set.
         */
        public void setViewCount(Map<String, String> entry) {
            if (entry != null && !entry.isEmpty()) {
                if (entry.containsKey("viewcount") && media_stats != null) {
                    media_stats.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView viewCountText = (TextView)media_stats.findViewById(R.id.viewcount);
                            viewCountText.setText((String)entry.get("viewcount"));
                        }
                    });
                }
            }
        }
        /**
         * Gives pressed feedback on audio and link rows by swapping the background of the
         * media_data_layout stored in the view's tag map. It is attached only in those branches,
         * whose tags contain that key.
         */
        View.OnTouchListener mediaTouchEventListener = new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
           LinearLayout mediaDataV = (LinearLayout)((HashMap<String, Object>)v.getTag()).get("media_data_layout");
           switch (event.getAction())
           {
              case MotionEvent.ACTION_DOWN:
            	  if (mediaDataV != null)
            		  mediaDataV.setBackgroundResource(R.drawable.media_rounded_corner_pressed);
                  break;
              case MotionEvent.ACTION_CANCEL:  
              // Release, cancel and this action all clear the pressed background back to none.
              case 12:  // button release
              case MotionEvent.ACTION_UP:
            	  if (mediaDataV != null)
                    mediaDataV.setBackgroundResource(0);
                  break;
           }   
           // Returning false leaves the event unconsumed, so the view's click listener still fires
           // after the highlight.
           return false;
         }
    };
    
    /**
     * Ignores likes on the user's own comment, detected by comparing "feeduser" with the settings
     * user key. Otherwise it increments the count locally first, then posts to the feed only when
     * the comment ID, code, article and channel are all present.
     */
    View.OnClickListener likeClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            try {
            	String email, media_id, country, article, channel;
                Map<String, String> entry = (Map<String, String>)v.getTag();
                if (entry != null) {
                    email = entry.get("feeduser");
                    if (email == null || !email.equals(mSettings.getUserKey())) {
                        // If the holder is no longer bound, RecyclerView returns NO_POSITION (-1)
                        // here, and that value is passed to the adapter unchanged.
                        int position = getAdapterPosition();
                        TextView like = (TextView)media_stats.findViewById(R.id.likesText);
                        int val = mInstance.incrementLikes(position);
                        // The on-screen count is set before the network call, so a post that
                        // throws afterwards leaves the incremented number displayed. The catch
                        // below ignores every exception.
                        like.setText(val+"");
                        media_id = entry.get("commentID");
                        country = null;
                        article = null;
                        channel = null;
                        if (entry.containsKey("code"))
                        	country = entry.get("code");
                        if (entry.containsKey("article"))
                        	article = entry.get("article");
                        if (entry.containsKey("channel"))
                        	channel = entry.get("channel");
                        if (media_id != null && country != null && article != null && channel != null) {
                        	mInstance.getFeedManager().postLike(
                        	    media_id, 
                        	    article, 
                        	    country,
                				channel);
                        }
                        
                    }
            	}
            } catch (Exception e) {
                
            }
        }
    };
    
    /**
     * Same flow as likeClickListener but for unlikes: the own-comment check, the local increment,
     * then postUnlike when all four identifiers are present.
     */
    View.OnClickListener unlikeClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            try {
                String email, media_id, country, article, channel;
                Map<String, String> entry = (Map<String, String>)v.getTag();
                if (entry != null) {
                    email = entry.get("feeduser");
                    if (email == null || !email.equals(mSettings.getUserKey())) {
                        int position = getAdapterPosition();
                        TextView like = (TextView)media_stats.findViewById(R.id.unlikesText);
                        int val = mInstance.incrementUnLikes(position);
                        like.setText(val+"");
                        media_id = entry.get("commentID");
                        country = null;
                        article = null;
                        channel = null;
                        if (entry.containsKey("code"))
                           	country = entry.get("code");
                        if (entry.containsKey("article"))
                           	article = entry.get("article");
                        if (entry.containsKey("channel"))
                           	channel = entry.get("channel");
                        if (media_id != null && country != null && article != null && channel != null) {
                           	mInstance.getFeedManager().postUnlike(
                           	    media_id, 
                           	    article, 
                           	    country,
                           	    channel);
                        }
                    }
                }
            } catch (Exception e) {
                
            }
        }
    };
    
    View.OnClickListener mp4ClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
    	@Override
        public void onClick(View v) {
            try {
                FragmentsController.getInstance().Stop();
                HashMap<String, Object> data = (HashMap<String, Object>)v.getTag();
                String url = null;
                String name = null;
                String comment_id = null;
                if (data.containsKey("url"))
                    url = "https://media.example/" + (String)data.get("url");
                if (url != null && !url.equals("")) {
                    if (data.containsKey("name"))
                        name = (String)data.get("name");
                    if (data.containsKey("commentId"))
                        comment_id = (String)data.get("commentId");
                    // A non-empty "commentId" replaces the prefixed path with the per-comment
                    // media endpoint, so the host path is only a fallback.
                    if (comment_id != null && !comment_id.equals(""))
                        url = "https://media.example//feedcomments//get_media/" + comment_id;
                    Intent intent = new Intent();
                    if (name != null) {
                        intent.putExtra("title", name);
                        // The title is sent under both extra names so players reading either
                        // spelling receive it.
                        intent.putExtra("TITLE", name);
                    }
                    intent.setAction(android.content.Intent.ACTION_VIEW);  
                    intent.setDataAndType(Uri.parse(url), "video/*");  
                    mContext.startActivity(intent);  
                }
            } catch (ClassCastException e) {
                
            }
        }
    };
    
    View.OnClickListener mp3ClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
    	@Override
        public void onClick(View v) {
            try {
            	FragmentsController.getInstance().Stop();
                HashMap<String, Object> data = (HashMap<String, Object>)v.getTag();
                String url = null;
                String name = null;
                if (data.containsKey("url"))
                	url = "https://media.example/" + (String)data.get("url");
                if (url != null && !url.equals("")) {
                    if (data.containsKey("name"))
                    	name = (String)data.get("name");
                    String comment_id = null;
                    if (data.containsKey("commentId"))
                        comment_id = (String)data.get("commentId");
                    if (comment_id != null && !comment_id.equals(""))
                        url = "https://media.example//feedcomments//get_media/" + comment_id;
                	Intent intent = new Intent();
                	if (name != null) {
                		intent.putExtra("com.soundcloud.android.extra.title", name);
                		intent.putExtra("title", name);
                		intent.putExtra("TITLE", name);
                	}
                	intent.setAction(android.content.Intent.ACTION_VIEW);  
                	intent.setDataAndType(Uri.parse(url), "audio/*");  
                	mContext.startActivity(intent);  
                	
                }
            } catch (ClassCastException e) {
                
            }
        }
    };
    
    /**
     * Opens a link row in whatever app handles the URL. There is no host prefix and no type, so
     * the system resolves it from the URI alone, and current in-app playback is not stopped.
     */
    View.OnClickListener urlClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            try {
            	HashMap<String, Object> data = (HashMap<String, Object>)v.getTag();
                String url = null;
                String name = null;
                if (data.containsKey("url"))
                	url = (String)data.get("url");
                if (url != null && !url.equals("")) {
                    if (data.containsKey("name"))
                    	name = (String)data.get("name");
                    String comment_id = null;
                    if (data.containsKey("commentId"))
                        comment_id = (String)data.get("commentId");
                    if (comment_id != null && !comment_id.equals(""))
                        url = "https://media.example//feedcomments//get_media/" + comment_id;
                    Intent intent = new Intent();
                    if (name != null)
                        intent.putExtra("title", name);
                    intent.setAction(android.content.Intent.ACTION_VIEW);  
                    intent.setData(Uri.parse(url));  
                    mContext.startActivity(intent); 
                }
            } catch (ClassCastException e) {
                
            }
        }
    };
	
    /**
     * A tap on a picture opens the in-app preview dialog built from the tagged map.
     */
    View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
        	HashMap<String, Object> data;
            try {
            	data = (HashMap<String, Object>)v.getTag();
                previewImage(data);
            } catch (ClassCastException e) {
                
            }
        }
    };
    
    /**
     * Builds the ban or report menu for someone else's picture. The URL uses the same commentId
     * substitution as the players.
     */
    View.OnLongClickListener pictureLongClickListener = new View.OnLongClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean onLongClick(View v) {
        	HashMap<String, Object> data = (HashMap<String, Object>)v.getTag();
        	String name = null;
        	String url = null;
        	if (data.containsKey("name"))
        		name = (String)data.get("name");
            if (data.containsKey("url"))
                url = "https://media.example/" + (String)data.get("url");
            String comment_id = null;
            if (data.containsKey("commentId"))
                comment_id = (String)data.get("commentId");
            if (comment_id != null && !comment_id.equals(""))
                url = "https://media.example//feedcomments//get_media/" + comment_id;
        	final String r_name = name;
        	final String r_url = url;
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder
            .setTitle(R.string.options)
            .setItems(R.array.pictures_options, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		switch (which) {
            		case 0:
            			// Banning records the name and URL, then rebinds every row so that
            			// setMedia's isBanned check can hide the picture.
            			mMyBannedMediaDao.addSong(r_name, r_url);
                        if (mInstance != null)
                            mInstance.notifyDataSetChanged();
            			break;
            		case 1:
                            // The second menu item reports the picture, using the tagged map,
                            // which notifyMediaAbuse reads for "index".
                            notifyMediaAbuse("abuse", data);
                            break;
            		default:
            			break;
            		}
            	}
            });
            builder.create();
            builder.show();
                // Returning false does not consume the long press, so releasing the finger can
                // still fire pictureClickListener.
                return false;
        }
    };
	
    /**
     * Offers deletion of the user's own picture. The dialog is built through runOnUiThread, which
     * requires mContext to be an Activity. Confirming sends a "delete" action through the
     * abuse-report path.
     */
    View.OnLongClickListener myPictureLongClickListener = new View.OnLongClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean onLongClick(View v) {
        	HashMap<String, Object> data = (HashMap<String, Object>)v.getTag();
        	((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			        builder.setMessage(R.string.delete_picture)
			        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {	
                                notifyMediaAbuse("delete", data);
			            }
				    })
				    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    }
                    });
		            builder.create();
		            builder.show();
				}
			});
        	return false;
        }
    };
    
    /**
     * Used when who is neither "me" nor "not_me"; it leaves long presses unhandled.
     */
    View.OnLongClickListener voidLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
        	return false;
        }
    };
    
    @Override
	public void onClick(View v) {
		
	}
    
    /**
     * Fills a link row's title and thumbnail from the page's OpenGraph data. The raw URL shows
     * first, the fetch or cache lookup runs on a worker thread, and results are applied on the UI
     * thread.
     */
    public void loadOpenGraphData(final MediaHolder holder, final String url){
            AsyncTask<String, String, String> ogTask = new AsyncTask<String, String, String> (){
                
            // mOg and data belong to this task instance, so concurrent previews do not share
            // results except through mOpenGraphDataCache.
            OpenGraph mOg;
            OpenGraphData data;
                    
            @Override
            protected void onPreExecute() {
            	holder.media_title.setText(url);
            	super.onPreExecute();
                    }
                    
                    @Override
                    protected String doInBackground(String... params) {
                    	// A cached entry skips the network. Only non-null results are ever cached,
                    	// so a cache hit always yields data.
                    	if (mOpenGraphDataCache.containsKey(url))
                    		data = mOpenGraphDataCache.get(url);
                    	else {
        			mOg = new OpenGraph.Builder(url)
        					.logger(new OpenGraph.Logger() {
        						@Override
        						public void log(String tag, String msg) {
        							Log.d(TAG,"tag:  " + msg);
        						}
        					})
        					.build();
        			try {
        				data = mOg.getOpenGraph();
        				if (data != null)
        					mOpenGraphDataCache.put(url, data);
        			} catch (IOException e) {
        				Log.d(TAG,"errror:  " + e);
        			}
                    	}
                        return null;
                    }
                    
                    @Override
                    protected void onPostExecute(String result) {
                    	if (data != null) { 
                            String image = data.getImage();              
                            String media_text = data.getTitle();
                            // The title is followed by the page's domain in small grey bold text
                            // on a second line.
                            media_text += "<br><b><small><font color='#9b9b9b'>" + data.getDomain() + "</font></b></small>";
                            // An empty OpenGraph title discards the combined text and shows the
                            // bare URL instead.
                            if (data.getTitle().equals(""))
                            	media_text = url;
                            holder.media_title.setText(Html.fromHtml(media_text));
    			    if (image != null && !image.equals("")) {
    				// A height of 0 tells Picasso to keep the aspect ratio at a width of 200. On
    				// error the thumbnail view is hidden instead of showing the link icon.
    				mPicasso.load(image)
    		                .placeholder(R.drawable.progress_animation)
    		                .resize(200, 0)
    		                .into(holder.media_thumb, new Callback() {
    			            @Override
    			            public void onSuccess() {
    				        holder.media_thumb.setScaleType(ImageView.ScaleType.FIT_XY);
    			            }
    			            @Override
    			            public void onError()
    			            {
    				        holder.media_thumb.setVisibility(View.GONE);
    			             }
    			        });
    			    }
                    	}
                    	super.onPostExecute(result);
                    }
            };
                    // On Honeycomb and later, the thread pool lets several previews load at once,
                    // instead of queuing behind the serial default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        ogTask.execute();
                    }
            
    }
	
    
    /**
     * Current rotation in degrees for the preview dialog. It accumulates across button taps and is
     * reset to 0 whenever a new image load succeeds or fails.
     */
    private float mRotation = 0f;
	
    /**
     * Shows a picture full screen with pinch zoom, 45-degree rotation buttons and a
     * set-as-wallpaper action. Nothing is shown when the map has no "url", and the caption
     * defaults to an empty name.
     */
    private void previewImage(HashMap<String, Object> data) {
        String name = "";
    	String url = null;
        if (data.containsKey("name"))
        	name = (String)data.get("name");
        if (data.containsKey("url"))
        	url = "https://media.example/" + (String)data.get("url");
        if (url != null && !url.equals("")) {
        	final String image_url = url;
        	mAvatarDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        	mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAvatarDialog.setContentView(R.layout.photoview_dialog);
			mAvatarDialog.setCancelable(true);
			LinearLayout layout = (LinearLayout) mAvatarDialog.findViewById(R.id.overlayLayout);
			// An empty listener makes the overlay clickable, so taps on it are consumed there and
			// do nothing.
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
				
			});
			TextView title = (TextView) mAvatarDialog.findViewById(R.id.user_nickname);
			PhotoView photoView = (PhotoView) mAvatarDialog.findViewById(R.id.iv_photo);
			final PhotoViewAttacher  mAttacher = new PhotoViewAttacher (photoView);
			ImageView wallpaper = (ImageView) mAvatarDialog.findViewById(R.id.set_wallpaper);
			ImageView rotate_left = (ImageView) mAvatarDialog.findViewById(R.id.rotate_left);
			ImageView rotate_right = (ImageView) mAvatarDialog.findViewById(R.id.rotate_right);
			rotate_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0)
				{
					// Each tap subtracts 45 degrees, so two left taps give -90, and the attacher
					// is set to that absolute angle.
					mRotation -= 45f;
					mAttacher.setRotationTo(mRotation);
				}
				
			});
			rotate_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0)
				{
					mRotation += 45f;
					mAttacher.setRotationTo(mRotation);
				}
				
			});
			
			wallpaper.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0)
				{
					// Downloads the image again on a worker thread and streams it into
					// WallpaperManager. The success flag is written there and read in
					// onPostExecute on the UI thread, so the confirmation appears only when
					// setStream returned normally.
					new AsyncTask<String, String, String>() {
			            boolean success = false;
					    @Override
					    protected String doInBackground(String... params) {
					    	try {
					    	 	WallpaperManager wpm = WallpaperManager.getInstance(mContext);
						        InputStream ins = new URL(image_url).openStream();
						        wpm.setStream(ins);
						        success = true;
						    } catch (IOException e) {
						    	
						    }
					    	return null;
					    }

						@Override
						protected void onPostExecute(String result) {
							if (success) {
								Utils.showInfo(mContext, R.string.wallpaper_set);
							}
							super.onPostExecute(result);
						}
						}.execute();
				}
				
			});
			if (photoView != null)
				mPicasso.load(url)
	            .into(photoView, new Callback() {
		            @Override
		            public void onSuccess() {
		            	// A newly loaded image always starts unrotated.
		            	mRotation = 0f;
		            	/* Important after set image */
		            	mAttacher.update();
		            }
		            @Override
		            public void onError()
		            {
		            	mRotation = 0f;
		            }
		       });
			if (title != null)
				title.setText(name);
			mAvatarDialog.show();
        }
    }
    
    /**
     * The report response is received and ignored, so the row does not change after a report or
     * delete request.
     */
    FeedManager.NotifyAbuseRequestListener mAbuseListener = new FeedManager.NotifyAbuseRequestListener() {
    	@Override
    	public void onNotifyAbuse(Map<String, Object> resp) {

        }
    };
    
    /**
     * Sends an "abuse" or "delete" request for the row whose adapter index is stored under "index"
     * in the media map. Null or empty maps are ignored.
     */
    private void notifyMediaAbuse(String action, HashMap<String, Object> data) {
        if (data != null && !data.isEmpty()) {
            FeedManager fm = new FeedManager(mContext);
            // The value is unboxed from the map. A map without an Integer "index" key fails here
            // before any request is made.
            int index = (int)data.get("index");
            Map<String, String> entry = mInstance.getEntry(index);
            String comment = entry.get("comment");
            String name = entry.get("name");
            String channel = entry.get("channel");
            String code = entry.get("code");
            String feeduser = entry.get("feeduser");
            String article = entry.get("article");
            String media = entry.get("media");
            String email = mSettings.getUserEmail();
            String commentID = entry.get("commentID");
            try {
                // Adds the comment ID to the stored media JSON so the request carries it inside
                // the media payload. If parsing fails, the catch below keeps the original JSON
                // string.
                HashMap<String, Object> media_data = gson.fromJson(entry.get("media"), HashMap.class);                    
                if (media_data != null) {
                    media_data.put("commentID", commentID);
                    String tmp_media = gson.toJson(media_data);
                    if (tmp_media != null)
                        media = tmp_media;
                }
            // Paranoic protection
            } catch (JsonSyntaxException | ClassCastException e) {
                
            }
            // Every field besides the action and the user's email comes from the adapter entry. A
            // new FeedManager is created for each report.
            fm.notifyAbuse(
                           action, 
                           code, 
                           email, 
                           feeduser, 
                           name, 
                           article, 
                           channel, 
                           comment, 
                           media,
                                     mAbuseListener);
        }
    }
}
