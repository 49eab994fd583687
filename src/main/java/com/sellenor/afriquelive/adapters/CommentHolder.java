/*
 * Binds one chat entry into a recycled row view, taking its counts and its abuse-report fields
 * from the adapter's entry at that position. Each bind goes through setOtherComment or
 * setMyComment, which rebuild the bubble text, the avatars, the attached media and the vote
 * counts, resetting every view first because a holder is reused across entries. Votes and abuse
 * reports go out through the adapter's feed manager. Hidden pictures live in the MyBannedMediaDao
 * table: each image bind checks it, and banning one rebinds the whole list so the picture
 * disappears from every row.
 */
package com.sellenor.afriquelive.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.OverlayTransformation;
import com.sellenor.camnews.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * One chat bubble of R.layout.chat_message: other users' comments on the left with their avatar,
 * the reader's own on the right. The other avatar carries the UserComment as its tag and the
 * avatar listener; the own avatar carries the comment listener. Under the bubble, the like and
 * dislike counts; other users' messages can be liked or disliked, and their pictures hidden or
 * reported (long press), as in MediaHolder.
 */
public class CommentHolder extends RecyclerView.ViewHolder {

    /**
     * Avatar file names are appended to this prefix, and stored media paths and video thumbnails
     * to MEDIA_URL; only media of type "url" keep their own address.
     */
    private static final String AVATAR_URL = "https://media.example/img/profs/";
    private static final String MEDIA_URL = "https://media.example/";

    public View commentRoot;
    TextView comment;
    ImageView avatar;
    ImageView my_avatar;
    /** Optional picture of an attached media; the layout may leave it out. */
    ImageView media;
    /** Optional like / dislike buttons and their counts. */
    View likes;
    View unlikes;
    TextView likesText;
    TextView unlikesText;

    Context mContext;
    CommentRecyclerAdapter mAdapter;
    View.OnClickListener mAvatarListener;
    View.OnClickListener mCommentListener;

    public CommentHolder(Context ctx, CommentRecyclerAdapter adapter, View itemView,
                         View.OnClickListener avatarListener, View.OnClickListener commentListener) {
        super(itemView);
        mContext = ctx;
        mAdapter = adapter;
        mAvatarListener = avatarListener;
        mCommentListener = commentListener;
        commentRoot = itemView.findViewById(R.id.commentRoot);
        // Layouts without a commentRoot view use the whole item view, so the visibility calls
        // below always have a target.
        if (commentRoot == null)
            commentRoot = itemView;
        comment = (TextView) itemView.findViewById(R.id.comment);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        my_avatar = (ImageView) itemView.findViewById(R.id.my_avatar);
        // These stay null when the layout leaves the views out; setMedia and setStats return early
        // in that case.
        media = (ImageView) itemView.findViewById(R.id.media);
        likes = itemView.findViewById(R.id.likes);
        unlikes = itemView.findViewById(R.id.unlikes);
        likesText = (TextView) itemView.findViewById(R.id.likesText);
        unlikesText = (TextView) itemView.findViewById(R.id.unlikesText);
    }

    /**
     * A comment still being sent is shown faded until the server copy replaces it.
     */
    public void showCommentLoading(boolean loading) {
        comment.setAlpha(loading ? 0.5f : 1f);
    }

    public void setOtherComment(int index, String name, String text, String commentDate, String created,
                                String avatarName, HashMap<String, Object> mediaData, UserComment ucomment) {
        commentRoot.setVisibility(View.VISIBLE);
        // Name and text are HTML-escaped before being wrapped in markup, so user text shows
        // literally; for example a name "A<b>" stays "A<b>" on screen instead of turning bold. The
        // date is inserted unescaped.
        String message = "<b><u><font color='#462e29'>" + TextUtils.htmlEncode(name) + "</font></u></b><br>"
                + TextUtils.htmlEncode(text) + "<br><small><font color='#9e9e9e'>" + commentDate + "</font></small>";
        comment.setText(Html.fromHtml(message));
        comment.setBackgroundResource(R.drawable.chat_bubble_other);
        comment.setGravity(Gravity.FILL);
        setRootGravity(Gravity.LEFT);

        // Both avatars get their visibility, tag and listener set on every bind; otherwise a row
        // last used for an own message would keep showing my_avatar.
        my_avatar.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);
        // The avatar listener reads this UserComment to know whose profile to open.
        avatar.setTag(ucomment);
        avatar.setOnClickListener(mAvatarListener);
        loadAvatar(avatar, avatarName);

        setMedia(mediaData, true);
        setStats(index, true);
    }

    public void setMyComment(int index, String name, String text, String commentDate, String created,
                             String avatarName, HashMap<String, Object> mediaData, boolean isLoading) {
        commentRoot.setVisibility(View.VISIBLE);
        String message = TextUtils.htmlEncode(text) + "<br><small><font color='#848484'>" + commentDate + "</font></small>";
        comment.setText(Html.fromHtml(message));
        comment.setBackgroundResource(R.drawable.chat_bubble_me);
        comment.setGravity(Gravity.RIGHT);
        setRootGravity(Gravity.RIGHT);
        showCommentLoading(isLoading);

        avatar.setVisibility(View.GONE);
        // Cleared so a reused view does not keep the previous comment's UserComment.
        avatar.setTag(null);
        my_avatar.setVisibility(View.VISIBLE);
        // With a null tag, a listener such as PlayerActivity's avatar listener opens the reader's
        // own profile.
        my_avatar.setTag(null);
        my_avatar.setOnClickListener(mCommentListener);
        loadAvatar(my_avatar, avatarName);

        setMedia(mediaData, false);
        setStats(index, false);
    }

    /**
     * Shows the entry's like and dislike counts; only other users' messages can be voted on.
     */
    private void setStats(int index, boolean canVote) {
        // Looked up by the bind index; nothing is shown when the count views are absent or the
        // index has no entry.
        Map<String, String> entry = mAdapter.getEntry(index);
        if (likesText == null || unlikesText == null || entry == null)
            return;
        likesText.setText(entry.get("likes"));
        unlikesText.setText(entry.get("unlikes"));
        likes.setOnClickListener(canVote ? mVoteListener : null);
        unlikes.setOnClickListener(canVote ? mVoteListener : null);
    }

    /**
     * Counts the vote at once and sends it (post_like / post_unlike) when the entry names its
     * message, topic, country and channel.
     */
    View.OnClickListener mVoteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position at click time, not the bind index, so the vote goes to the entry now
            // shown in this row.
            int position = getAdapterPosition();
            Map<String, String> entry = mAdapter.getEntry(position);
            if (entry == null)
                return;
            // The tapped button is told apart by identity with the likes view.
            boolean like = v == likes;
            // The count rises locally before any request is sent; for example likes "4" becomes 5
            // and the text shows "5", whether or not the vote reaches the server.
            int val = like ? mAdapter.incrementLikes(position) : mAdapter.incrementUnLikes(position);
            (like ? likesText : unlikesText).setText(val + "");
            String media_id = entry.get("commentID");
            String country = entry.get("code");
            String article = entry.get("article");
            String channel = entry.get("channel");
            // Without all four fields the vote stays local only.
            if (media_id != null && country != null && article != null && channel != null) {
                if (like)
                    mAdapter.getFeedManager().postLike(media_id, article, country, channel);
                else
                    mAdapter.getFeedManager().postUnlike(media_id, article, country, channel);
            }
        }
    };

    private void setRootGravity(int gravity) {
        // Gravity only applies when the item root is a LinearLayout; other roots keep their layout
        // alignment.
        if (itemView instanceof LinearLayout)
            ((LinearLayout) itemView).setGravity(gravity);
    }

    private void loadAvatar(ImageView view, String avatarName) {
        if (avatarName != null && !avatarName.equals("")) {
            Picasso.with(mContext).load(AVATAR_URL + avatarName)
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(view);
        } else {
            // Cancelling stops a load still pending for this reused view from later replacing the
            // default avatar.
            Picasso.with(mContext).cancelRequest(view);
            view.setImageResource(R.drawable.avatar);
        }
    }

    /**
     * Shows the picture (or video thumbnail, or an icon for sound and links) of an attached media;
     * a tap opens it in another app.
     */
    private void setMedia(HashMap<String, Object> mediaData, boolean other) {
        if (media == null)
            return;
        // Reset first because the holder is reused; every early return below leaves the media
        // hidden and without listeners.
        media.setVisibility(View.GONE);
        media.setOnClickListener(null);
        media.setOnLongClickListener(null);
        if (mediaData == null)
            return;
        Object type = mediaData.get("type");
        Object url = mediaData.get("url");
        if (!(type instanceof String) || !(url instanceof String) || ((String) url).equals(""))
            return;
        String fileType = (String) type;
        // For example type "image/jpeg" with url "up/a.jpg" gives MEDIA_URL + "up/a.jpg", while
        // type "url" keeps the url as given.
        String link = fileType.equals("url") ? (String) url : MEDIA_URL + url;
        Object thumbnail = mediaData.get("thumbnail");

        String viewType;
        if (fileType.startsWith("image/")) {
            viewType = "image/*";
            if (new MyBannedMediaDao(mContext).isBanned((String) mediaData.get("name"), link))
                return;
            // Only other users' pictures get the long-press menu; the tag passes the media map,
            // with its name, url and index, to that listener.
            if (other) {
                media.setTag(mediaData);
                media.setOnLongClickListener(mPictureLongClickListener);
            }
            Picasso.with(mContext).load(link).placeholder(R.drawable.progress_animation).into(media);
        } else if (fileType.startsWith("video/")) {
            viewType = "video/*";
            // The thumbnail path is also relative to MEDIA_URL and gets the play overlay drawn
            // over it; without one the overlay is shown alone.
            if (thumbnail instanceof String && !((String) thumbnail).equals(""))
                Picasso.with(mContext).load(MEDIA_URL + thumbnail)
                        .placeholder(R.drawable.progress_animation)
                        .transform(new OverlayTransformation(mContext, R.drawable.play_overlay))
                        .into(media);
            else
                media.setImageResource(R.drawable.play_overlay);
        } else if (fileType.startsWith("audio/")) {
            viewType = "audio/*";
            media.setImageResource(R.drawable.ic_action_headphones);
        } else if (fileType.equals("url")) {
            // With no type, the view intent carries only the uri and the system chooses a handler
            // by its scheme.
            viewType = null;
            media.setImageResource(R.drawable.ic_action_link);
        } else {
            // Any other media type leaves the view hidden.
            return;
        }
        media.setVisibility(View.VISIBLE);
        // Final copies for the click listener to capture.
        final String openUrl = link;
        final String openType = viewType;
        media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (openType != null)
                    intent.setDataAndType(Uri.parse(openUrl), openType);
                else
                    intent.setData(Uri.parse(openUrl));
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Long press on another user's picture: hide it on this device, or report it to the back end
     * (notify_abuse) with the message id added to its media description.
     */
    View.OnLongClickListener mPictureLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The media map set as tag when the picture was bound.
            @SuppressWarnings("unchecked")
            final HashMap<String, Object> data = (HashMap<String, Object>) v.getTag();
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.options)
                    .setItems(R.array.pictures_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the position in R.array.pictures_options: 0 bans the
                            // picture on this device, 1 reports it.
                            if (which == 0) {
                                // The stored link is built like the one setMedia checks, and
                                // notifyDataSetChanged rebinds every row so the picture disappears
                                // wherever it appears.
                                new MyBannedMediaDao(mContext).addSong((String) data.get("name"), MEDIA_URL + data.get("url"));
                                mAdapter.notifyDataSetChanged();
                            } else if (which == 1) {
                                notifyAbuse(data);
                            }
                        }
                    })
                    .show();
            return true;
        }
    };

    private void notifyAbuse(HashMap<String, Object> data) {
        // The entry is found through the "index" value of the media map rather than the holder's
        // position.
        Map<String, String> entry = mAdapter.getEntry((Integer) data.get("index"));
        if (entry == null)
            return;
        String media = entry.get("media");
        try {
            // The entry's media JSON is parsed into a map, the message id is added and it is
            // serialised again, so a media {"url":"x"} becomes one that also holds "commentID";
            // when the text is not a JSON object the original string is sent unchanged.
            HashMap<String, Object> media_data = new Gson().fromJson(media, HashMap.class);
            if (media_data != null) {
                media_data.put("commentID", entry.get("commentID"));
                media = new Gson().toJson(media_data);
            }
        } catch (JsonSyntaxException | ClassCastException e) {
        }
        mAdapter.getFeedManager().notifyAbuse("abuse", entry.get("code"), Settings.getInstance(mContext).getUserEmail(),
                entry.get("feeduser"), entry.get("name"), entry.get("article"), entry.get("channel"),
                entry.get("comment"), media, mAbuseListener);
    }

    /**
     * The server's reply to a report is not used.
     */
    FeedManager.NotifyAbuseRequestListener mAbuseListener = new FeedManager.NotifyAbuseRequestListener() {
        @Override
        public void onNotifyAbuse(Map<String, Object> resp) {
        }
    };
}
