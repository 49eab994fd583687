/*
 * Binds a list of string maps, each one comment row, to MediaHolder rows and passes every field
 * the holder shows to its setMedia call. The constructor puts the context, both click listeners,
 * the settings and the instance itself in static fields, so the most recently built adapter
 * overwrites them for every holder. While binding, a row's "created" or "gmtime" timestamp becomes
 * relative text through PrettyTime, and its "media" JSON becomes a map with extra row keys. The
 * like and unlike counters edit the row maps in place, so the next bind shows the new counts.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class MediaAdapter extends RecyclerView.Adapter<MediaHolder> {
    private final static String TAG = MediaAdapter.class.getName();
    static Map<String, String> mDataHolder = new HashMap<>();
    static SimpleDateFormat mSimpleDateFormaterUTC;
    static SimpleDateFormat mSimpleDateFormater;
    private static PrettyTime mPrettyTime;
    private static final Gson gson = new Gson();
    private static Settings mSettings;

    static Context mContext;
    static View.OnClickListener mListener;
    static View.OnClickListener mAvatarListener;
    List<Map<String, String>> mData;
    private FeedManager mFma;
    private String mMe;
    String mFeedUser;

    /**
     * Static reference to the most recently constructed adapter.
     */
    static MediaAdapter mInstance = null;

    public MediaAdapter(Context ctxt, List<Map<String, String>> dataList,
                        View.OnClickListener listener, View.OnClickListener avatarListener) {
        mFeedUser = null;
        mContext = ctxt;
        mData = dataList;
        mSettings = Settings.getInstance(mContext);
        mFma = new FeedManager(mContext);
        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);

        mMe = mSettings.getUserNickname();
        mFeedUser = mSettings.getUserEmail();
        if(mFeedUser != null && !mFeedUser.equals("")) {
            // The email is hashed with a "me_" prefix so that onBindViewHolder can compare it with
            // each entry's "feeduser" value and recognise the local user's own entries.
            mFeedUser= Utils.getRealSHA1("me_"+ mFeedUser);
        }

        // Both formatters use the same pattern, but this one reads times as UTC for "gmtime" and
        // the next uses the device zone for "created".
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());

        mListener = listener;
        mAvatarListener = avatarListener;

        mInstance = this;

    }

    public FeedManager getFeedManager() {
        return mFma;
    }
    public Map<String, String> getEntry(int position) {
        // Returns null for a position past the end, e.g. size 3 and position 3 gives 3 > 2; a
        // negative position still reaches List.get and throws.
        if(mData == null || position > mData.size() - 1) { return null; }
        else {
            return mData.get(position);
        }
    }

    /**
     * Returns 0 and leaves the entry unchanged when "likes" is absent or not an integer; otherwise
     * stores the incremented count as a string in the same map, e.g. "4" becomes "5" and 5 is
     * returned.
     */
    public int incrementLikes(int position) {
        int likes = 0;

        Map<String, String> entry = mData.get(position);
        if (entry.containsKey("likes")) {
            try {
                likes = Integer.parseInt(entry.get("likes")) + 1;
                mData.get(position).put("likes", "" + likes);
            } catch (NumberFormatException nfe) { }
        }
        return likes;
    }
    /**
     * Same in-place update as incrementLikes, applied to the "unlikes" key.
     */
    public int incrementUnLikes(int position) {
        int unlikes = 0;

        Map<String, String> entry = mData.get(position);
        if (entry.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(entry.get("unlikes")) + 1;
                mData.get(position).put("unlikes", "" + unlikes);
            } catch (NumberFormatException nfe) { }
        }
        return unlikes;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(MediaHolder viewHolder, int i) {

        Map<String, String> entry = mData.get(i);

        String created = null;

        String name = entry.get("name");
        String commentId = entry.get("commentID");
        String comment = entry.get("comment");
        String comment_date = "";
        HashMap<String, Object> media_data = null;

        // A row with neither a name nor a comment is not bound; its comment root is hidden
        // instead.
        if(name != null || comment != null) {

            if (comment != null) {
                comment = comment.replace("'", "'");
            } else {
                comment ="";
            }
            if (name == null) {
                name ="";
            }

            String avatar = entry.get("avatar");
            String remote_user = entry.get("feeduser");
            String loading = entry.get("loading");

            // The nickname is read again on every bind because the block below can set it.
            mMe = mSettings.getUserNickname();
            if(name != null && mMe != null && mMe.equals(name)) {
            }

            // Adopt the entry's name as nickname when it belongs to the local user and no nickname is set
            if(remote_user != null && mFeedUser!= null && mFeedUser.equals(remote_user) && (mMe == null || mMe.equals("")) && (name != null && !name.equals(""))) {
                mSettings.setUserNickname(name);
            }
            Date date_frmt;


            // "gmtime" is handled after "created", so a parseable gmtime replaces the
            // created-based text. A failed parse keeps the earlier value, which may be the empty
            // string.
            if(entry.containsKey("created")) {
                created = entry.get("created");
                try {
                    date_frmt = mSimpleDateFormater.parse(created);
                    comment_date = mPrettyTime.format(date_frmt);
                }catch (ParseException pe) {}
            }
            if(entry.containsKey("gmtime")) {
                String comment_gmtime = entry.get("gmtime");
                // The all-zero timestamp is skipped, so the "created" text stays in use.
                if(comment_gmtime != null && !comment_gmtime.equals("0000-00-00 00:00:00")) {
                    try {
                        date_frmt = mSimpleDateFormaterUTC.parse(comment_gmtime);
                        comment_date = mPrettyTime.format(date_frmt);
                    }catch (ParseException pe) {}
                }

            }
            if(entry.containsKey("media")) {
                try {
                    // Gson turns the JSON object into a HashMap, then the row's comment, feeduser,
                    // adapter index and comment id are added for the holder. If parsing or the
                    // cast fails, media_data stays null.
                    media_data = gson.fromJson(entry.get("media"), HashMap.class);
                    if (media_data != null) {
                        media_data.put("comment", comment);
                        media_data.put("feeduser", remote_user);
                        media_data.put("index", i);
                        media_data.put("commentId", commentId);
                    }
                } catch (JsonSyntaxException jse) {
                    // ignore
                } catch (ClassCastException cce) {
                    // ignore
                }
            }

            UserComment ucomment = null;
            ucomment = UserComment.fromComment(entry);

            viewHolder.setMedia(i, name, comment, comment_date,  created, avatar, media_data, ucomment);

        } else {
            viewHolder.commentRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Inflates media_message for every row and hides the view when the map at index i is
        // empty.
        Map<String, String> entry = mData.get(i);
        int res = R.layout.media_message;

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(res, viewGroup, false);

        if (entry.isEmpty()) {
            itemView.setVisibility(View.GONE);
        }

        return new MediaHolder(mContext, this, itemView, mAvatarListener, mListener);
    }


}
