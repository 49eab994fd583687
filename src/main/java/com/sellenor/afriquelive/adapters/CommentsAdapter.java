/*
 * Renders comment maps into ListView chat rows as HTML text inside a bubble: left-aligned with an
 * avatar for other users, right-aligned for the user's own comments. getView takes "gmtime" in
 * UTC, or "created" as a fallback, builds a relative time, escapes the comment and name, and loads
 * avatars with Picasso. Tapping another user's avatar opens previewImage, a full-screen dialog
 * with a zoomable, rotatable photo. Its caption comes from the static mDataHolder map, which is
 * filled while rows are bound. The only constructor passes nulls to SimpleAdapter, so data,
 * context, formatters, image loader and listeners must be assigned before getView runs.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.camnews.R;
import com.ocpsoft.pretty.time.PrettyTime;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CommentsAdapter extends SimpleAdapter {

    /**
     * Avatar URLs whose Picasso load failed are appended here; the list is static and shared by
     * every instance, and nothing in this class removes entries.
     */
    static List<String> mFailedAvatar = new ArrayList<>();
    /**
     * Maps an avatar URL to a commenter's name for the preview title; a URL bound again keeps the
     * latest name.
     */
    static Map<String, String> mDataHolder = new HashMap<>();

    private PrettyTime mPrettyTime;
    SimpleDateFormat mSimpleDateFormaterUTC;
    SimpleDateFormat mSimpleDateFormater;

    Context mContext;
    List<Map<String, String>> mData;

    String mFeedUser;
    private String mMe;

    protected CommentsAdapter() {
        super(null, null, 0, null, null);
    }

    ImageLoader imageLoader;
    private LayoutInflater inflater = null;

    public static class ViewHolder{
        public TextView comment;
        public ImageView avatar;
        public ImageView my_avatar;
    }


    private Dialog mAvatarDialog;
    /**
     * Photo rotation in degrees for the preview dialog; it steps by 45 per tap and is reset to 0
     * after each load succeeds or fails.
     */
    private float mRotation;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;

        Map<String, String> entry = mData.get(position);

        // A new row is inflated, and its child views cached in the tag, only when no recycled view
        // is offered.
        if(convertView == null) {
            if (inflater == null) inflater = LayoutInflater.from(parent.getContext());
            vi = inflater.inflate(R.layout.chat_message, null);

            holder = new ViewHolder();
            holder.comment = (TextView) vi.findViewById(R.id.comment);
            holder.avatar = (ImageView) vi.findViewById(R.id.avatar);
            holder.my_avatar = (ImageView) vi.findViewById(R.id.my_avatar);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }

        // Both avatars start hidden because a recycled row may still show the previous entry's
        // avatar.
        holder.my_avatar.setVisibility(View.GONE);
        holder.avatar.setVisibility(View.GONE);

        Date date_frmt = null;

        // A null or all-zero gmtime is replaced by "created" when that key exists, and the result
        // is parsed as UTC; a ParseException leaves date_frmt null.
        if (entry.containsKey("gmtime")) {
            String comment_gmtime = entry.get("gmtime");
            if (comment_gmtime == null || comment_gmtime.equals("0000-00-00 00:00:00")) {
                if (entry.containsKey("created")) {
                    comment_gmtime = entry.get("created");
                }
            }
            try {
                date_frmt = mSimpleDateFormaterUTC.parse(comment_gmtime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String created = null;
        String comment_date = "";

        // "created" is read only when the UTC pass produced no date, and it is then parsed in the
        // device zone; if both passes fail, comment_date stays "".
        if (entry.containsKey("created")) {
            if (date_frmt == null)
                created = entry.get("created");
        }

        try {
            if (date_frmt == null && created != null) {
                date_frmt = mSimpleDateFormater.parse(created);
            }
            if (date_frmt != null) {
                comment_date = mPrettyTime.format(date_frmt);
            }
        } catch (ParseException e) {
        }

        String comment = "";
        if (entry.containsKey("comment")) {
            comment = entry.get("comment");
        }
        // Escaping means characters such as < and & in a comment appear literally instead of being
        // read as markup by Html.fromHtml.
        if (comment != null) {
            comment = comment.replace("'", "'");
            comment = TextUtils.htmlEncode(comment);
        }
        String avatar = null;
        if (entry.containsKey("avatar")) {
            avatar = entry.get("avatar");
        }
        // Rows without a name get no text update, so a recycled view keeps its previous text.
        if (entry.containsKey("name") && entry.get("name") != null) {
            boolean is_me = false;

            String remote_user = entry.get("feeduser");
            if (remote_user != null && mFeedUser != null && mFeedUser.equals(remote_user)) {
                is_me = true;
            }

            String name = entry.get("name");

            // A row counts as someone else's unless the hashed feed user matches or the name
            // equals the stored nickname.
            if (!is_me && (mMe == null || mMe.equals("") || !mMe.equals(name))) {
                String message = "<b><u><font color='#462e29'>" + TextUtils.htmlEncode(name) +
                        "</font></u></b><br>" + comment + "<br><small><font color='#9e9e9e'>" + comment_date + "</font></small>";
                holder.comment.setText(Html.fromHtml(message));
                holder.comment.setBackgroundResource(R.drawable.chat_bubble_other);
                holder.comment.setGravity(Gravity.FILL);
                final LinearLayout parent_layout = (LinearLayout) vi;
                parent_layout.setGravity(Gravity.LEFT);

                // The rounded default avatar is shown first as a placeholder; if it cannot be
                // produced, the avatar is blanked and no remote image is requested.
                Bitmap avatar_bmp = imageLoader.getRoundedShapeFromResource(R.drawable.avatar, -1);
                if (avatar_bmp != null) {
                    holder.avatar.setImageBitmap(avatar_bmp);
                    holder.avatar.setVisibility(View.VISIBLE);
                    // Built for every row and downgraded from https to http, but used only when
                    // the avatar name is non-empty.
                    String avatar_url = "https://media-host.example/img/profs/" + avatar;
                    avatar_url = avatar_url.replace("https://", "http://");

                    final String req_avatar = avatar_url;
                    if (avatar != null && !avatar.equals("")) {
                        // mAvatarListener only gates this block and is never invoked; clicks open
                        // previewImage with the URL taken from the view's tag.
                        if (mAvatarListener != null) {
                            holder.avatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String url = (String)v.getTag();
                                    previewImage(url);
                                }
                            });
                            mDataHolder.put(avatar_url, name);
                        }
                        holder.avatar.setTag(avatar_url);

                        final ViewHolder avatarHolder = holder;
                        // On failure the URL is recorded, the default avatar is restored, and the
                        // click listener is replaced with a no-op so no preview opens for a
                        // missing image.
                        Picasso.with(mContext).load(avatar_url).into(holder.avatar, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                mFailedAvatar.add(req_avatar);
                                avatarHolder.avatar.setImageResource(R.drawable.avatar);
                                avatarHolder.avatar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                            }
                        });
                    }
                } else {
                    holder.avatar.setImageResource(android.R.color.transparent);
                }
                holder.my_avatar.setVisibility(View.GONE);
            } else {
                // Own comments leave out the name and use the right-aligned "me" bubble.
                String message = comment + "<br><small><font color='#848484'>" + comment_date + "</font></small>";
                holder.comment.setText(Html.fromHtml(message));
                holder.comment.setBackgroundResource(R.drawable.chat_bubble_me);
                holder.comment.setGravity(Gravity.RIGHT);

                final LinearLayout parent_layout = (LinearLayout) vi;
                parent_layout.setGravity(Gravity.RIGHT);

                Bitmap avatar_bmp = imageLoader.getRoundedShapeFromResource(R.drawable.avatar, -1);
                if (avatar_bmp != null) {
                    holder.my_avatar.setImageBitmap(avatar_bmp);
                    holder.my_avatar.setVisibility(View.VISIBLE);

                    if (avatar != null && !avatar.equals("")) {
                        String avatar_url = "https://media-host.example/img/profs/" + avatar;
                        avatar_url = avatar_url.replace("https://", "http://");

                        // Taps on the user's own avatar go to mListener, not to the preview
                        // dialog.
                        if (mListener != null) {
                            holder.my_avatar.setOnClickListener(mListener);
                            mDataHolder.put(avatar_url, name);
                        }
                        holder.my_avatar.setTag(avatar_url);
                        Picasso.with(mContext).load(avatar_url).into(holder.my_avatar);
                    }
                } else {
                    holder.my_avatar.setImageResource(android.R.color.transparent);
                }
                holder.avatar.setVisibility(View.GONE);
            }
        }

        return vi;
    }

    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;
    
    /**
     * Builds a new translucent dialog on each call and loads the URL into a PhotoView wrapped by a
     * PhotoViewAttacher for zoom and rotation. The title is the name recorded for that URL, or ""
     * when none is known. A null or empty URL returns before any dialog is built.
     */
    private void previewImage(String url) {
        String name = "";
        if (mDataHolder.containsKey(url)) {
            name = mDataHolder.get(url);
        }
        if (url == null || url.equals("")) return;

        mAvatarDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mAvatarDialog.setContentView(R.layout.photoview_dialog);
        mAvatarDialog.setCancelable(true);

        LinearLayout layout = (LinearLayout) mAvatarDialog.findViewById(R.id.overlayLayout);
        // The empty listener makes the overlay clickable, so taps on it are consumed.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Do nothing
            }
        });

        TextView title = (TextView) mAvatarDialog.findViewById(R.id.user_nickname);

        final PhotoView photoView = (PhotoView)mAvatarDialog.findViewById(R.id.iv_photo);
        final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);

        final ImageView rotate_left = (ImageView)mAvatarDialog.findViewById(R.id.rotate_left);
        final ImageView rotate_right = (ImageView)mAvatarDialog.findViewById(R.id.rotate_right);

        rotate_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Rotation accumulates across taps and is applied as an absolute angle; e.g. two
                // left taps give -90 degrees.
                mRotation -= 45.0f;
                mAttacher.setRotationTo(mRotation);
            }
        });
        rotate_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mRotation += 45.0f;
                mAttacher.setRotationTo(mRotation);
            }
        });

        if (photoView != null) {
            Picasso.with(mContext).load(url).into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    // Once the drawable is in place, update() lets the attacher recompute its
                    // matrix, and rotation starts again from 0.
                    mRotation = 0.0f;
                    mAttacher.update();
                }

                @Override
                public void onError() {
                    mRotation = 0.0f;
                }
            });
        }
        if (title != null) {
            title.setText(name);
        }
        mAvatarDialog.show();
    }

}
