/*
 * Holds the views of one feed row and fills them from string values; for VIEW_TYPE_VERTICAL rows
 * it holds a left card and a right card whose setters and fields carry the _R suffix. The
 * constructor finds each view by id, records the original backgrounds so alert colours can be
 * undone later, and wires click listeners that find their holder again through the view tag. Row
 * clicks and shares look up the row in the list passed in by the adapter, by getPosition() at
 * click time, and decode right_feed for the right card. Images load through Picasso or, when a row
 * has no image URL, through ImageLoader from the article page.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.gson.Gson;
import com.evrolor.expandablelayout.ExpandableLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

public class ArticleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    /**
     * Static, so every holder uses the activity from the most recent constructor call for sharing,
     * Picasso and animations.
     */
    private static Activity mContext;
    int view_type = ArticleAdapter.VIEW_TYPE_NORMAL;
    private List<HashMap<String, String>> mArticleList;
    ArticleAdapter.ArticleClickListener mOnClickList;

    ImageLoader mIloader;

    /**
     * The toggle view's tag is set to its holder in the constructor, which is how this shared
     * listener finds the layout to expand or collapse.
     */
    private View.OnClickListener mOnToggleExpensionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArticleViewHolder holder = (ArticleViewHolder) v.getTag();
            if(holder.vExpandableLayout!=null){
                holder.vExpandableLayout.toggleExpansion();
            }
        }
    };

    private View.OnClickListener mOnToggleExpensionClickListener_R = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArticleViewHolder holder = (ArticleViewHolder) v.getTag();
            if(holder.vExpandableLayout_R!=null){
                holder.vExpandableLayout_R.toggleExpansion();
            }
        }
    };

    /**
     * Reads title and link from the row at the holder's current position, so the list must still
     * match what the adapter shows.
     */
    private View.OnClickListener mOnShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArticleViewHolder holder = (ArticleViewHolder) v.getTag();
            HashMap<String, String> item =
                    mArticleList.get(holder.getPosition());
            String title = item.get("title");
            String link = item.get("link");
            Utils.share(mContext, title, link);

        }
    };

    /**
     * Decodes the row's right_feed again to share the right card's title and link; if the key is
     * missing or the JSON fails to parse, nothing is shared.
     */
    private View.OnClickListener mOnShareClickListener_R = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArticleViewHolder holder = (ArticleViewHolder) v.getTag();
            HashMap<String, String> article =
                    mArticleList.get(holder.getPosition());
            String right_feed_json = article.get("right_feed");
            if(right_feed_json!=null){
                try {
                    Gson gson = new Gson();
                    HashMap<String, String> item =
                            gson.fromJson(right_feed_json, HashMap.class);
                    String title = item.get("title");
                    String link = item.get("link");
                    Utils.share(mContext, title, link);
                }
                catch (Exception e){
                }
            }
        }
    };

    //VERTICAL 2 RIGHT
    protected TextView vTitle_R;
    /**
     * The _R views are looked up only for VIEW_TYPE_VERTICAL rows inside the article_right view;
     * for every other type they stay null.
     */
    protected TextView vSubTitle_R;
    protected ImageView vImage_R;
    protected View vSponsorizedView_R;
    protected ViewGroup mFeedView_R;
    protected ImageView vShareFeed_R;
    protected ImageView vFavIcon_R;
    protected TextView vAuthor_R;
    protected TextView vPubdate_R;
    protected ImageView vExpandToggle_R;
    ExpandableLayout vExpandableLayout_R;

    //LEFT
    protected TextView vTitle;
    /**
     * For vertical rows these come from the article_left view, otherwise from the whole item view;
     * footer rows leave them all null.
     */
    protected TextView vSubTitle;
    protected ImageView vImage;
    protected View vSponsorizedView;
    protected ViewGroup mFeedView;
    protected ImageView vShareFeed;
    protected ImageView vFavIcon;
    protected TextView vAuthor;
    protected TextView vPubdate;
    protected ImageView vExpandToggle;
    ExpandableLayout vExpandableLayout;

    /**
     * Captured at construction so that a holder recoloured red for an alert can get its original
     * backgrounds back when it is bound to a normal article.
     */
    private Drawable.ConstantState mTitleBackground, mFeedViewBackground;
    private Drawable.ConstantState mTitleBackground_R, mFeedViewBackground_R;

    /**
     * Returns null when the view is absent or has no background.
     */
    private static Drawable.ConstantState stateOf(View v) {
        Drawable d = v == null ? null : v.getBackground();
        return d == null ? null : d.getConstantState();
    }

    /**
     * newDrawable builds a fresh drawable from the captured state, and a null state clears the
     * background.
     */
    private static void restoreBackground(View v, Drawable.ConstantState s) {
        if (v != null) {
            v.setBackgroundDrawable(s == null ? null : s.newDrawable());
        }
    }


    /**
     * Clicking the right card decodes right_feed and hands that map, not the row's own map, to the
     * listener; a parse failure makes the click do nothing.
     */
    View.OnClickListener mRigthViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ArticleViewHolder holder = (ArticleViewHolder) v.getTag();
            HashMap<String, String> article =
                    mArticleList.get(holder.getPosition());
            String right_feed_json = article.get("right_feed");

            if(right_feed_json!=null){
                try {
                    Gson gson = new Gson();
                    HashMap<String, String> item =
                            gson.fromJson(right_feed_json, HashMap.class);
                    mOnClickList.onClick(item);
                }
                catch (Exception e){
                }
            }

        }
    };

    public ArticleViewHolder(Activity ctx,
                             List<HashMap<String, String>> list,
                             View v, int view_type,
                             ArticleAdapter.ArticleClickListener onClick) {

        super(v);
        View root = v;
        mContext = ctx;
        mIloader = ImageLoader.getInstance(ctx);
        this.view_type = view_type;
        mArticleList = list;
        mOnClickList = onClick;

        // Footer rows look up no views and set no listeners.
        if (view_type == ArticleAdapter.VIEW_TYPE_FOOTER) {

        }
        else {

            if (view_type == ArticleAdapter.VIEW_TYPE_VERTICAL) {

                root = v.findViewById(R.id.article_left);
                View root_R = v.findViewById(R.id.article_right);

                // If either half of a vertical layout is missing, the constructor returns before
                // any view is found, so all view fields stay null.
                if(root==null|| root_R==null){
                    return;
                }

                vTitle_R = (TextView) root_R.findViewById(R.id.feed_title);
                vSubTitle_R = (TextView) root_R.findViewById(R.id.feed_subtitle);
                vImage_R = (ImageView) root_R.findViewById(R.id.ivImage);
                vSponsorizedView_R = root_R.findViewById(R.id.sponsorisedView);
                mFeedView_R = (ViewGroup) root_R.findViewById(R.id.feedView);
                vShareFeed_R = (ImageView) root_R.findViewById(R.id.feedShare);
                vFavIcon_R = (ImageView) root_R.findViewById(R.id.favIcon);
                vAuthor_R = (TextView) root_R.findViewById(R.id.feed_source);
                vPubdate_R = (TextView) root_R.findViewById(R.id.feed_pubdate);
                vExpandToggle_R = (ImageView) root_R.findViewById(R.id.expandToggle);
                mTitleBackground_R = stateOf(vTitle_R);
                mFeedViewBackground_R = stateOf(mFeedView_R);

                if(vExpandToggle_R!=null){
                    vExpandToggle_R.setOnClickListener(mOnToggleExpensionClickListener_R);
                    vExpandToggle_R.setTag(this);
                    vExpandableLayout_R = (ExpandableLayout) root_R.findViewById(R.id.expandablelayout);
                    // The share button is wired only in layouts that have an expand toggle.
                    vShareFeed_R.setOnClickListener(mOnShareClickListener_R);
                    vShareFeed_R.setTag(this);
                }

                root_R.setTag(this);
                root_R.setOnClickListener(mRigthViewClickListener);
            }

            vTitle = (TextView) root.findViewById(R.id.feed_title);
            vSubTitle = (TextView) root.findViewById(R.id.feed_subtitle);
            vImage = (ImageView) root.findViewById(R.id.ivImage);
            vSponsorizedView = root.findViewById(R.id.sponsorisedView);
            mFeedView = (ViewGroup) root.findViewById(R.id.feedView);
            vShareFeed = (ImageView) root.findViewById(R.id.feedShare);
            vFavIcon = (ImageView) root.findViewById(R.id.favIcon);
            vAuthor = (TextView) root.findViewById(R.id.feed_source);
            vPubdate = (TextView) root.findViewById(R.id.feed_pubdate);

            vExpandToggle = (ImageView) root.findViewById(R.id.expandToggle);
            mTitleBackground = stateOf(vTitle);
            mFeedViewBackground = stateOf(mFeedView);

            if(vExpandToggle!=null){
                vExpandToggle.setOnClickListener(mOnToggleExpensionClickListener);
                vExpandToggle.setTag(this);
                vExpandableLayout = (ExpandableLayout) root.findViewById(R.id.expandablelayout);
                vShareFeed.setOnClickListener(mOnShareClickListener);
                vShareFeed.setTag(this);
            }

            // The root's tag is replaced with this holder so onClick can reach getPosition().
            root.setTag(this);
            root.setOnClickListener(this);
        }
    }

    public void setTitle(String title, String sub_title, boolean is_read,boolean alert) {

        // "&;" becomes "&" and every "amp;" is removed. For example, "A &amp; B" becomes "A & B"
        // before the HTML parse.
        title = title.replace("&;","&").replace("amp;","");

        // A read title is a little transparent (alpha e6) compared with unread (ff). An alert sets
        // white text on red; a normal title restores the original backgrounds.
        if(!alert){
            restoreBackground(vTitle, mTitleBackground);
            restoreBackground(mFeedView, mFeedViewBackground);
            if (is_read) {
                vTitle.setTextColor(Color.parseColor("#e6555555"));
            }
            else {
                vTitle.setTextColor(Color.parseColor("#ff555555"));
            }
        }
        else {
            vTitle.setTextColor(Color.parseColor("#ffffff"));
            vTitle.setBackgroundColor(Color.parseColor("#de001a"));
            if(mFeedView!=null){
                mFeedView.setBackgroundColor(Color.parseColor("#de001a"));
            }
        }

        // In HTML, &nbsp; is a non-breaking space and &#9679; a filled circle, so an alert title
        // shows a space and a dot before the text; Html.fromHtml also decodes any entities in the
        // title.
        vTitle.setText(Html.fromHtml(alert? "&nbsp; &#9679; " + title : ""+title));
        if(alert) {
            vTitle.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
        }
    }

    /**
     * Same steps as setTitle for the right card, and skipped entirely when the layout has no right
     * title.
     */
    public void setTitle_R(String title, String sub_title, boolean is_read,boolean alert) {

        if(vTitle_R!=null){
            title = title.replace("&;","&").replace("amp;","");

            if(!alert){
                restoreBackground(vTitle_R, mTitleBackground_R);
                restoreBackground(mFeedView_R, mFeedViewBackground_R);
                if (is_read) {
                    vTitle_R.setTextColor(Color.parseColor("#e6555555"));
                }
                else {
                    vTitle_R.setTextColor(Color.parseColor("#ff555555"));
                }
            }
            else {
                vTitle_R.setTextColor(Color.parseColor("#ffffff"));
                vTitle_R.setBackgroundColor(Color.parseColor("#de001a"));
                if(mFeedView_R!=null){
                    mFeedView_R.setBackgroundColor(Color.parseColor("#de001a"));
                }
            }

            vTitle_R.setText(Html.fromHtml( alert? "&nbsp; &#9679; " + title : ""+title ));
            if(alert) {
                vTitle_R.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
            }
        }
    }

    /**
     * The cast requires a String; the adapter passes the description string. An unread subtitle is
     * a bit lighter (alpha cc, 204 of 255) than a read one (e6, 230).
     */
    public void setSubTitle(CharSequence title, boolean is_read) {
        if (vSubTitle != null) {
            if (is_read) {
                vSubTitle.setTextColor(Color.parseColor("#e6555555"));
            }
            else {
                vSubTitle.setTextColor(Color.parseColor("#cc555555"));
            }
            vSubTitle.setText(Html.fromHtml((String) title));
        }
    }

    public void setSubTitle_R(CharSequence title, boolean is_read) {
        if (vSubTitle_R != null) {
            if (is_read) {
                vSubTitle_R.setTextColor(Color.parseColor("#e6555555"));
            }
            else {
                vSubTitle_R.setTextColor(Color.parseColor("#cc555555"));
            }
            vSubTitle_R.setText(Html.fromHtml((String) title));
        }
    }

    /**
     * Alert rows turn the source text white; other rows leave its colour as it is.
     */
    public void setAuthor(String author, boolean alert) {

        if(vAuthor!=null){
            if(alert){
                vAuthor.setTextColor(Color.WHITE);
            }
            vAuthor.setText(author);
        }
    }

    public void setAuthor_R(String author, boolean alert) {
        if(vAuthor_R!=null){
            if(alert){
                vAuthor_R.setTextColor(Color.WHITE);
            }
            vAuthor_R.setText(author);
        }
    }

    public void setPubdate(String pubdate, boolean alert) {

        if(vPubdate!=null){
            // Null or empty dates are passed to setText unchanged; others go through
            // Utils.formatDate here.
            if(pubdate!=null && !pubdate.equals("")){
                pubdate = Utils.formatDate(pubdate);
            }
            if(alert){
                vPubdate.setTextColor(Color.WHITE);
            }
            vPubdate.setText(pubdate);
        }

    }

    /**
     * Null hides the badge but keeps its space, "1" shows it, and any other value leaves the
     * visibility as it was.
     */
    public void setSponsorizedView_R(String sponsorised) {
         if(vSponsorizedView_R!=null){
            if(sponsorised==null){
                vSponsorizedView_R.setVisibility(View.INVISIBLE);
            }
             else {
                 if(sponsorised.equals("1")){
                     vSponsorizedView_R.setVisibility(View.VISIBLE);
                 }
             }
        }
    }

    public void setSponsorizedView(String sponsorised) {
        if(vSponsorizedView!=null){
            if(sponsorised==null){
                vSponsorizedView.setVisibility(View.INVISIBLE);
            }
            else {
                if(sponsorised.equals("1")){
                    vSponsorizedView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setPubdate_R(String pubdate, boolean alert) {
        if(vPubdate_R!=null){
            if(pubdate!=null && !pubdate.equals("")){
                pubdate = Utils.formatDate(pubdate);
            }
            if(alert){
                vPubdate_R.setTextColor(Color.WHITE);
            }
            vPubdate_R.setText(pubdate);
        }
    }

    public void setImage(String image_url, String article_url, String title,
            final boolean has_related, String seek) {

        if (vImage != null) {

            // Clears the bitmap first so a reused holder does not show the previous row's image
            // while the new one loads.
            vImage.setImageBitmap(null);

            if (image_url != null && !image_url.equals("")) {

                // "NONE" marks a row with no picture, so the image view is removed from the
                // layout.
                if (image_url.equals("NONE")) {
                    vImage.setVisibility(View.GONE);
                }
                else{
                    // The URL is recorded in ImageLoader against the title before Picasso loads
                    // it.
                    mIloader.addArticleImageUrlToCache(title, image_url);
                    Picasso.with(mContext).load(image_url).into(vImage,
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    vImage.setVisibility(View.VISIBLE);
                                }
                                @Override
                                public void onError() {
                                    // The image is hidden on a load error only when has_related is
                                    // true; both adapter calls pass false, so a failed load leaves
                                    // the view as it is.
                                    if(has_related){
                                        vImage.setVisibility(View.GONE);
                                    }
                                }
                            });
                }

            } else {
                // Without an image URL, ImageLoader looks up an image from the article page using
                // seek; the tag holds the article URL.
                vImage.setVisibility(View.VISIBLE);
                vImage.setTag(article_url);
                mIloader.DisplayImageFromActicle(article_url, title, vImage,seek);
            }
        }
    }

    /**
     * Same three cases as setImage, applied to the right card's image view.
     */
    public void setImage_R(String image_url, String article_url, String title, final boolean has_related,
                         String seek) {

        if(vImage_R!=null){

            vImage_R.setImageBitmap(null);

            if( image_url != null && !image_url.equals("") ) {

                if(image_url.equals("NONE")){
                    vImage_R.setVisibility(View.GONE);
                }
                else{
                    mIloader.addArticleImageUrlToCache(title,image_url);
                    Picasso.with(mContext).load(image_url).into(vImage_R,
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    vImage_R.setVisibility(View.VISIBLE);
                                }
                                @Override
                                public void onError() {
                                    if(has_related){
                                        vImage_R.setVisibility(View.GONE);
                                    }
                                }
                            });
                }

            }
            else{
                vImage_R.setVisibility(View.VISIBLE);
                vImage_R.setTag(article_url);
                mIloader.DisplayImageFromActicle(article_url, title, vImage_R,seek);
            }
        }

    }

    public void setFavImage(String article_url) {

        // vFavIcon is used without a null check, so every layout bound through this method needs a
        // favIcon view.
        vFavIcon.setImageBitmap(null);
        String image_url = Utils.getCachedFaviconUrl(article_url);
        if(image_url!=null){
            // Every "https" in the cached favicon URL becomes "http", and the icon is scaled and
            // cropped to 24 by 24 pixels.
            Picasso.with(mContext).load(image_url.replace("https", "http"))
                    .resize(24, 24).centerCrop().into(vFavIcon);
        }

    }
    public void setFavImage_R(String article_url) {

        if(vFavIcon_R!=null){
            vFavIcon_R.setImageBitmap(null);
            String image_url = Utils.getCachedFaviconUrl(article_url);
            if(image_url!=null){
                Picasso.with(mContext).load(image_url.replace("https", "http"))
                        .resize(24, 24).centerCrop().into(vFavIcon_R);
            }
        }
    }

    /**
     * Handles clicks on the left or only card: the row's map at the holder's current position goes
     * to the adapter's listener.
     */
    @Override
    public void onClick(View v) {
        ArticleViewHolder holder = (ArticleViewHolder) v.getTag();
        HashMap<String, String> item =
                mArticleList.get(holder.getPosition());
        mOnClickList.onClick(item);
    }
}
