package com.sellenor.afriquelive.adapters;

import android.content.Context;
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

import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.OverlayTransformation;
import com.sellenor.camnews.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * One chat bubble of R.layout.chat_message: other users' comments on the left with their avatar,
 * the reader's own on the right. The other avatar carries the UserComment as its tag and the
 * avatar listener; the own avatar carries the comment listener.
 */
public class CommentHolder extends RecyclerView.ViewHolder {

    private static final String AVATAR_URL = "https://media.example/img/profs/";
    private static final String MEDIA_URL = "https://media.example/";

    public View commentRoot;
    TextView comment;
    ImageView avatar;
    ImageView my_avatar;
    /** Optional picture of an attached media; the layout may leave it out. */
    ImageView media;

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
        if (commentRoot == null)
            commentRoot = itemView;
        comment = (TextView) itemView.findViewById(R.id.comment);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        my_avatar = (ImageView) itemView.findViewById(R.id.my_avatar);
        media = (ImageView) itemView.findViewById(R.id.media);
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
        String message = "<b><u><font color='#462e29'>" + TextUtils.htmlEncode(name) + "</font></u></b><br>"
                + TextUtils.htmlEncode(text) + "<br><small><font color='#9e9e9e'>" + commentDate + "</font></small>";
        comment.setText(Html.fromHtml(message));
        comment.setBackgroundResource(R.drawable.chat_bubble_other);
        comment.setGravity(Gravity.FILL);
        setRootGravity(Gravity.LEFT);

        my_avatar.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);
        avatar.setTag(ucomment);
        avatar.setOnClickListener(mAvatarListener);
        loadAvatar(avatar, avatarName);

        setMedia(mediaData);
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
        avatar.setTag(null);
        my_avatar.setVisibility(View.VISIBLE);
        my_avatar.setTag(null);
        my_avatar.setOnClickListener(mCommentListener);
        loadAvatar(my_avatar, avatarName);

        setMedia(mediaData);
    }

    private void setRootGravity(int gravity) {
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
            Picasso.with(mContext).cancelRequest(view);
            view.setImageResource(R.drawable.avatar);
        }
    }

    /**
     * Shows the picture (or video thumbnail, or an icon for sound and links) of an attached media;
     * a tap opens it in another app.
     */
    private void setMedia(HashMap<String, Object> mediaData) {
        if (media == null)
            return;
        media.setVisibility(View.GONE);
        media.setOnClickListener(null);
        if (mediaData == null)
            return;
        Object type = mediaData.get("type");
        Object url = mediaData.get("url");
        if (!(type instanceof String) || !(url instanceof String) || ((String) url).equals(""))
            return;
        String fileType = (String) type;
        String link = fileType.equals("url") ? (String) url : MEDIA_URL + url;
        Object thumbnail = mediaData.get("thumbnail");

        String viewType;
        if (fileType.startsWith("image/")) {
            viewType = "image/*";
            Picasso.with(mContext).load(link).placeholder(R.drawable.progress_animation).into(media);
        } else if (fileType.startsWith("video/")) {
            viewType = "video/*";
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
            viewType = null;
            media.setImageResource(R.drawable.ic_action_link);
        } else {
            return;
        }
        media.setVisibility(View.VISIBLE);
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
}
