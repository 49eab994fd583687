/*
 * Binds a list of string-keyed comment maps to chat-message rows in a RecyclerView and hands each
 * row's fields to a CommentHolder. The constructor reads settings once: the current nickname and a
 * SHA-1 of "me_" plus the stored email. It also builds two date formatters, one for UTC and one
 * for the device zone, and keeps the listeners, context and latest instance in static fields.
 * onBindViewHolder decides whether a comment is the user's own by nickname or by hashed feed user,
 * turns "created" or "gmtime" into a relative time and parses optional JSON media. It then calls
 * setMyComment or setOtherComment on the holder. Like and unlike counters are changed in place in
 * the backing maps.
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

public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentHolder> {

    private static final String TAG = CommentRecyclerAdapter.class.getName();

    static Map<String, String> mDataHolder = new HashMap<>();

    private static final Gson gson = new Gson();

    static View.OnClickListener mListener;
    static View.OnClickListener mAvatarListener;
    /**
     * Set to the most recently constructed adapter; because it is static, each new adapter
     * replaces it.
     */
    static CommentRecyclerAdapter mInstance = null;
    static Context mContext;
    private static Settings mSettings;
    private static PrettyTime mPrettyTime;

    static SimpleDateFormat mSimpleDateFormaterUTC;
    static SimpleDateFormat mSimpleDateFormater;
    /**
     * Hashed identity compared with each entry's "feeduser" value to recognise the user's own
     * comments.
     */
    String mFeedUser;

    private FeedManager mFma;
    private String mMe;
    List<Map<String, String>> mData;


    public CommentRecyclerAdapter(Context context, List<Map<String, String>> data,
                                  View.OnClickListener commentListener, View.OnClickListener avatarListener) {
        mFeedUser = null;

        mContext = context;
        mData = data;
        mSettings = Settings.getInstance(mContext);
        mFma = new FeedManager(mContext);

        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);

        mMe = mSettings.getUserNickname();

        mFeedUser = mSettings.getUserEmail();
        // Only a non-empty email is hashed; a null or empty value is kept unchanged.
        if (mFeedUser != null && !mFeedUser.equals("")) {
            mFeedUser = Utils.getRealSHA1("me_" + mFeedUser);
        }

        // Both formatters use the same pattern in different zones: "gmtime" text is read as UTC
        // and "created" text in the device's default zone, so the same string yields instants that
        // differ by the device's UTC offset.
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());

        mListener = commentListener;
        mAvatarListener = avatarListener;

        mInstance = this;
    }

    public FeedManager getFeedManager() {
        return mFma;
    }

    /**
     * Calls remove(0) size times, so the list passed in is emptied in place rather than replaced,
     * then sends one range notification; e.g. 3 entries give three removals and
     * notifyItemRangeRemoved(0, 3).
     */
    public void clear() {
        int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * A null argument keeps the current list; no change notification is sent here, so the caller
     * must notify the adapter.
     */
    public void setData(List<Map<String, String>> data) {
        if (data != null)
            mData = data;
    }

    /**
     * Returns null for a negative or out-of-range position, or when no list is set, instead of
     * throwing.
     */
    public Map<String, String> getEntry(int position) {
        Map<String, String> item = null;
        if (position >= 0 && mData != null && position <= (mData.size() - 1)) {
            item = mData.get(position);
        }
        return item;
    }

    /**
     * Parses the "likes" string, stores the value plus one and returns it; e.g. "4" becomes "5"
     * and returns 5. A missing or non-numeric value returns 0 and leaves the map unchanged. The
     * row only shows the new count once it is rebound.
     */
    public int incrementLikes(int position) {
        int likes = 0;

        Map<String, String> item = mData.get(position);
        if (item.containsKey("likes")) {
            try {
                likes = Integer.parseInt(item.get("likes"));
                likes += 1;
                mData.get(position).put("likes", "" + likes);
            } catch (NumberFormatException e) {
            }
        }
        return likes;
    }

    /**
     * Same scheme as incrementLikes, applied to the "unlikes" key.
     */
    public int incrementUnLikes(int position) {
        int unlikes = 0;

        Map<String, String> item = mData.get(position);
        if (item.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(item.get("unlikes"));
                unlikes += 1;
                mData.get(position).put("unlikes", "" + unlikes);
            } catch (NumberFormatException e) {
            }
        }
        return unlikes;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(CommentHolder viewHolder, int i) {
        String created;
        String comment_date;
        HashMap<String, Object> media_data =  null;
        boolean is_me;

        Map<String, String> entry = mData.get(i);
        // Empty maps stay in the list but are rendered as hidden rows.
        viewHolder.itemView.setVisibility(entry.isEmpty() ? View.GONE : View.VISIBLE);

        is_me = false;
        created = null;
        comment_date = "";

        String name = entry.get("name");
        String commentId = entry.get("commentID");
        String comment = entry.get("comment");
        // With neither a name nor a comment, only the comment area is hidden; the row itself stays
        // visible.
        if (name == null && comment == null) {
            viewHolder.commentRoot.setVisibility(View.GONE);
        } else {
            if (comment != null)
                comment = comment.replace("'", "'");
            else
                comment = "";
            if (name == null)
                name = "";

            String avatar = entry.get("avatar");
            String remote_user = entry.get("feeduser");

            String loading = entry.get("loading");

            // Re-read on every bind, so a nickname stored later, including by the branch below, is
            // picked up.
            mMe = mSettings.getUserNickname();
            if (name != null && mMe != null && mMe.equals(name)) {
                is_me = true;
            }

            // A hashed-email match also marks the comment as the user's own, and adopts its name
            // as the nickname when none is stored yet.
            if (remote_user != null && mFeedUser != null && mFeedUser.equals(remote_user)) {
                is_me = true;
                if ((mMe == null || mMe.equals("")) && name != null && !name.equals(""))
                    mSettings.setUserNickname(name);
            }

            // When both keys are present and parse, the "gmtime" result overwrites the "created"
            // one. An all-zero gmtime is skipped, and parse failures leave comment_date as it was
            // ("" if nothing parsed).
            if (entry.containsKey("created")) {
                created = entry.get("created");
                try {
                    Date date_frmt = mSimpleDateFormater.parse(created);
                    comment_date = mPrettyTime.format(date_frmt);
                } catch (ParseException e) {
                }
            }
            if (entry.containsKey("gmtime")) {
                String comment_gmtime = entry.get("gmtime");
                if (comment_gmtime != null && !comment_gmtime.equals("0000-00-00 00:00:00")) {
                    try {
                        Date date_frmt = mSimpleDateFormaterUTC.parse(comment_gmtime);
                        comment_date = mPrettyTime.format(date_frmt);
                    } catch (ParseException e) {
                    }
                }
            }
            // The media JSON becomes a HashMap enriched with comment, feeduser, row index and
            // commentId for the holder; a parse error leaves media_data null.
            if (entry.containsKey("media")) {
                try {
                    media_data = gson.fromJson(entry.get("media"), HashMap.class);
                    if (media_data != null) {
                        media_data.put("comment", comment);
                        media_data.put("feeduser", remote_user);
                        media_data.put("index", i);
                        media_data.put("commentId", commentId);
                    }
                } catch (JsonSyntaxException | ClassCastException e) {
                }
            }

            boolean isLoading = (loading != null && !loading.equals(""));

            if (isLoading) {
                viewHolder.showCommentLoading(true);
            } else {
                viewHolder.showCommentLoading(false);
            }

            // Only other users' rows receive the UserComment; the user's own rows receive the
            // loading flag instead.
            UserComment ucomment = UserComment.fromComment(entry);
            if (!is_me) {
                viewHolder.setOtherComment(i, name, comment, comment_date, created, avatar, media_data, ucomment);
            } else {
                viewHolder.setMyComment(i, name, comment, comment_date, created, avatar, media_data, isLoading);
            }
        }
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view-type argument is used as a list index. Without a getItemViewType override it is
        // 0, so the visibility set below follows the first entry and onBindViewHolder resets it
        // for each row.
        Map<String, String> entry = mData.get(i);

        int res = R.layout.chat_message;
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(res, viewGroup, false);

        if (entry.isEmpty())
            itemView.setVisibility(View.GONE);

        return new CommentHolder(mContext, this, itemView, mAvatarListener, mListener);
    }

}
