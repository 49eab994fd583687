/*
 * Feeds a RecyclerView from a list of string maps, one map per row, picking a layout for each row
 * from the keys in its map and binding the map's fields into an ArticleViewHolder. Because
 * getItemViewType returns the position, onCreateViewHolder gets the position back as its view type
 * and reads that row to choose a separator, footer, native ad, two-card vertical, large-image or
 * default layout. onBindViewHolder then fills article rows, and also the right card when the row
 * carries a right_feed JSON object. Ad rows are loaded through fetchAd on the main thread, and
 * clicks reach the caller through ArticleClickListener.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder>{
	
	private final static String TAG = ArticleAdapter.class.getName();
	/**
	 * These constants go to the holder to pick which views it looks up; getItemViewType does not
	 * return them.
	 */
	public static int VIEW_TYPE_NORMAL = 0;
	public static int VIEW_TYPE_LARGE = 1;
	public static int VIEW_TYPE_VERTICAL = 2;
	public static int VIEW_TYPE_FOOTER = 3;
	ArticleClickListener mOnClickList;
    ImageLoader mIloader ;
	private List<HashMap<String, String>> mArticleList = new ArrayList<HashMap<String, String>>();
    /**
     * Static, so every adapter instance shares the activity from the most recent constructor call,
     * and that activity is handed to each holder.
     */
    private static Activity mContext;
	/**
	 * Layout for plain article rows that have no usable image and no right_feed; the four-argument
	 * constructor replaces it.
	 */
	int mArticleView = R.layout.feed_card;
	private Gson gson = new Gson();
    /**
     * Native ad views keyed by row position, so an ad request is sent only the first time a view
     * is created for that position.
     */
    private Map<Integer, NativeExpressAdView> mAdsList = new HashMap<Integer, NativeExpressAdView>();
    /**
     * Read by the ad code; fetchAd and getExpressAdView use the context without a null check, so
     * they assume the activity is still reachable.
     */
    WeakReference<Context> mCtxt;

	boolean mDeco = false;
	
	public ArticleAdapter(Activity ctxt, List<HashMap<String, String>> articleList, ArticleClickListener onClick) {
		this.mArticleList = articleList;
		this.mContext = ctxt;
		this.mOnClickList = onClick;
		this.mIloader = ImageLoader.getInstance(ctxt);
		mCtxt = new WeakReference<Context>(ctxt);
	}	
	
	public ArticleAdapter(Activity ctxt, List<HashMap<String, String>> articleList, ArticleClickListener onClick, int articelView) {
		this.mArticleList = articleList;
		this.mContext = ctxt;
		this.mOnClickList = onClick;
		this.mIloader = ImageLoader.getInstance(ctxt);
		mArticleView = articelView;
		mCtxt = new WeakReference<Context>(ctxt);
	}

	/**
	 * Posts to the context's main looper so the listener and the load run on the UI thread. Load
	 * failures are only logged, and an IllegalStateException from loadAd is dropped, leaving the
	 * ad card empty.
	 */
	protected synchronized void fetchAd(final NativeExpressAdView adView) {

        Log.i(TAG, "Fetching Ad now");

        Context context = mCtxt.get();
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.i("ADS","onAdFailedToLoad " + errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                    }
                });

                try {
                    adView.loadAd(getAdRequester());
                }
                catch (IllegalStateException e) {
                }
            }
        });

	}

	/**
	 * The nativeads layout is inflated with no parent, and the ad unit id comes from the string
	 * resource only when the layout did not already set one.
	 */
	private ViewGroup getExpressAdView(ViewGroup parent) {

        Context context = mCtxt.get();

        Configuration _config = context.getResources().getConfiguration();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup nativAds = (ViewGroup) inflater.inflate(R.layout.nativeads, null,false);

        NativeExpressAdView adView = (NativeExpressAdView) nativAds.findViewById(R.id.nativeAdView);

        if (adView.getAdUnitId() == null) {
            adView.setAdUnitId(context.getString(R.string.native_unit_id));
        }

        return nativAds;
    }

    /**
     * Each call builds a new request that registers the two test devices listed here.
     */
    protected synchronized AdRequest getAdRequester() {
        return new AdRequest.Builder()
                .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
                .build();
    }

    /**
     * Gets the row's own map for a left-card click, or the map decoded from right_feed for a
     * right-card click.
     */
    public interface ArticleClickListener {
		public void onClick(Map<String,String> article);
	}

	@Override
	public int getItemCount() {
		return mArticleList.size();
	}

	/**
	 * Giving each position its own view type means RecyclerView reuses a holder only for the same
	 * position, and onCreateViewHolder can treat its viewType argument as a position.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public void onBindViewHolder(final ArticleViewHolder articleViewHolder,
            final int position) {

        HashMap<String, String> article = mArticleList.get(position);
        boolean has_right =false;
        HashMap<String, String> article_right = null;
        // right_feed holds a JSON object string that Gson decodes into a map; malformed JSON is
        // caught, so has_right stays false and only the left card is filled.
        String json_right = article.get("right_feed");
        if(json_right!=null){
            try {
                article_right = gson.fromJson(json_right, HashMap.class);
                has_right = true;
            }
            catch (Exception e){}
        }

		// Ad and footer rows take no data here; their views are fully set up in
		// onCreateViewHolder.
		if (!article.containsKey("AdsViewType") && !article.containsKey("footer")) {

			String title = article.get("title");
			String category = article.get("category");
			String desc = article.get("description");

			if(desc==null){
				desc = "...";
			}

			String pubDate = article.get("pubdate");
			String image_url = article.get("image");
			String link = article.get("link");
			String readed = article.get("readed");
			String seek = article.get("seek");
			String sponsorised = article.get("sponsorised");
			String alert = article.get("alert");
			String source = article.get("maintitle");

			// When maintitle is missing or empty, the source name is taken from the link through
			// Utils.getNameFromUrl.
			if(source==null || source.equals("")){
				source = Utils.getNameFromUrl(link);
			}

			boolean is_alert = false;
			boolean is_read = false;

			// Only the exact value "1" marks an alert and only "yes" marks a row as read; null and
			// any other value count as false.
			if(alert!=null && alert.equals("1")){
				is_alert = true;
			}

			if(readed!=null&&readed.equals("yes")){
				is_read = true;
			}

			articleViewHolder.setTitle( title, desc, is_read ,is_alert);
			articleViewHolder.setPubdate( Utils.formatDate(pubDate) ,is_alert);
			articleViewHolder.setSubTitle( desc, is_read );

            articleViewHolder.setImage( image_url, link, title, false, seek);
			articleViewHolder.setSponsorizedView( sponsorised );

			articleViewHolder.setFavImage( link );
			articleViewHolder.setAuthor( source ,is_alert);

            // Collapsing without animation keeps a reused holder from showing the previous row's
            // expanded state.
            if(articleViewHolder.vExpandableLayout!=null){
                articleViewHolder.vExpandableLayout.setExpanded(false,false);
            }

            // The right card keeps the left row's is_alert and seek values; its read state,
            // sponsorised flag and other text come from the right map.
            if (has_right && article_right != null && !article_right.isEmpty()) {

                article = article_right;

                title = article.get("title");
                category = article.get("category");
                desc = article.get("description");
                sponsorised = article.get("sponsorised");

                if(desc==null){
                    desc = "...";
                }

                String _lpubDate = article.get("pubdate");
                String _limage_url = article.get("image");
                String _llink = article.get("link");
                String rreaded = article.get("readed");
                String _lsource = article.get("maintitle");

                if(_lsource==null || _lsource.equals("")){
                    _lsource = Utils.getNameFromUrl(_llink);
                }

                is_read = false;

                if(rreaded!=null&&rreaded.equals("yes")){
                    is_read = true;
                }

                articleViewHolder.setTitle_R( title, desc, is_read ,is_alert);
                articleViewHolder.setPubdate_R( Utils.formatDate(_lpubDate),is_alert);
                articleViewHolder.setSubTitle_R( desc, is_read );

                articleViewHolder.setImage_R( _limage_url, _llink, title, false, seek);
                articleViewHolder.setSponsorizedView_R( sponsorised );

                articleViewHolder.setFavImage_R( _llink );
                articleViewHolder.setAuthor_R( _lsource ,is_alert);

                if(articleViewHolder.vExpandableLayout_R!=null){
                    articleViewHolder.vExpandableLayout_R.setExpanded(false,false);
                }
            }

		}
	}

    @Override
	public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

		View itemView;
		// Stays VIEW_TYPE_NORMAL for separator rows, ad rows and default article rows.
		int vtype = VIEW_TYPE_NORMAL;
		HashMap<String, String> article = mArticleList.get(position);

        boolean has_right =false;
        String image_url = article.get("image");
        String json_right = article.get("right_feed");

        // Only the key's presence counts here, not whether it parses, so a row with malformed
        // right_feed still gets the vertical layout but onBindViewHolder fills only its left half.
        if(json_right!=null){
            has_right = true;
        }

		// Keys are tested in this order, so a map with several of these keys takes the first
		// match.
		if (article.containsKey("separator")) {
			itemView = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.category_separator, viewGroup, false);
		}
		else if (article.containsKey("footer")) {
			itemView = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.feed_footer, viewGroup, false);
			vtype = VIEW_TYPE_FOOTER;
		}
        else if (article.containsKey("AdsViewType")) {
            ViewGroup nativeCard = getExpressAdView(viewGroup);
            // An ad is fetched and recorded only when this position has no entry yet; a later
            // creation for the same position inflates a new card without fetching.
            if (mAdsList.containsKey(position)) {
                NativeExpressAdView adsItem = mAdsList.get(position);
            } else {
                NativeExpressAdView adsItem = (NativeExpressAdView) nativeCard.findViewById(R.id.nativeAdView);
                fetchAd(adsItem);
                mAdsList.put(position,adsItem);
            }
            itemView = nativeCard;
        }
		else {

			if(mArticleView!=R.layout.feed_card){

			}

            // For example, a row with no right_feed and image "NONE" gets mArticleView with
            // VIEW_TYPE_NORMAL, while one with a real image URL gets the large card.
            if(has_right){
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.feed_vert_card, viewGroup, false);
                vtype = VIEW_TYPE_VERTICAL;
            }
            else if (image_url != null && !image_url.equals("") &&
                    !image_url.equals("NONE")) {
				itemView = LayoutInflater.from(viewGroup
                        .getContext()).inflate(R
                        .layout.home_feed_card_large, viewGroup, false);
				vtype = VIEW_TYPE_LARGE;
			}
			else {

				itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(mArticleView, viewGroup, false);
			}

			// Only article rows carry their map as the view tag; the holder later replaces the
			// root's tag with itself.
			itemView.setTag(article);
		}
		// The holder gets the whole list rather than the row, so its click handlers look the row
		// up by position when clicked.
		return new ArticleViewHolder
                (mContext, mArticleList, itemView, vtype, mOnClickList);
	}
}
