/*
 * Shows another user's public profile: the caller's bundle supplies a code and a UserComment,
 * whose name and feed user key drive a public profile request through the inherited feed manager.
 * The reply arrives in the listener, which hides the loading box and fills the name, place,
 * invitation count and HTML description, then loads the avatar and a blurred copy into the host
 * activity's header. Tapping the avatar opens a full-screen dialog with zoom and 45-degree
 * rotation buttons; the rotation angle is a field shared by every preview dialog this fragment
 * opens.
 */
package com.sellenor.afriquelive.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.BitmapBorderTransformation;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.squareup.picasso.Callback;

import java.util.Locale;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ProfilFragment extends BaseFragment {
    ImageView mAvatarImageView;
    TextView mCountry;
    TextView mCity;
    TextView mName;
    TextView mInvitations;
    TextView mProfileText;
    /**
     * Replaced by a new dialog on each avatar tap; earlier dialogs are not kept.
     */
    Dialog mPreviewDialog;

    /**
     * Bridges the asynchronous profile request back to the UI; only the public profile callback is
     * overridden.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl(){
        @Override
        public void onGetPublicProfile(Map<?, ?> data) {
            hideLoadingBox();
            loadProfileData(data);
        }
    };

    /**
     * Title and icon are applied to the fragment directly and also stored as arguments; the
     * caller's bundle is nested under "param2".
     */
    public static ProfilFragment newInstance(int titleId, int titleIcon, Bundle b) {
        ProfilFragment fragment = new ProfilFragment();

        Bundle args = new Bundle();

        fragment.setTitle(titleId);
        fragment.setTitleIcon(titleIcon);

        args.putInt("param1_int", titleId);
        args.putInt("param2_int", titleIcon);
        args.putBundle("param2", b);

        fragment.setArguments(args);

        return fragment;
    }

    public ProfilFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Registers this fragment's layout before delegating view creation to the base class.
        setRootLayout(R.layout.fragment_profil);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        // mainView is inherited and must already be inflated when this runs.
        mAvatarImageView = (ImageView)mainView.findViewById(R.id.avatar);
        mCountry = (TextView)mainView.findViewById(R.id.country);
        mCity = (TextView)mainView.findViewById(R.id.city);
        mProfileText = (TextView)mainView.findViewById(R.id.profileText);
        mName = (TextView)mainView.findViewById(R.id.name);
        mInvitations = (TextView)mainView.findViewById(R.id.invitations);
    }

    private void loadProfileData(Map<?, ?> data) {
        // With a null or empty reply nothing is changed, so the views keep their layout defaults.
        if (data == null || data.isEmpty())
            return;

        String orig_url, avatar_url = (String)data.get("AVATAR");

        String name = (String)data.get("NICKNAME");
        String country = (String)data.get("USER_COUNTRY");
        String city = (String)data.get("USER_CITY");
        String state = (String)data.get("USER_STATE");
        String user_desc = (String)data.get("USER_DESC");

        // The invitation count may arrive either as a number or as a string
        int invitations = 0;
        if (data.containsKey("USER_INVITATIONS")) {
            try {
                int val = (int)data.get("USER_INVITATIONS");
                invitations = val;
            } catch (Exception e) {
                try {
                    int val = Integer.parseInt((String)data.get("USER_INVITATIONS"));
                    invitations = val;
                } catch (Exception ee) {

                }
            }
        }
        String fd = (String)data.get("feeduser");

        if (country == null) country = "...";
        else {
            // Turns a region code into its display name in the default locale, for example "FR"
            // into "France" under an English locale.
            country = new Locale("", country).getDisplayCountry();
            if (country == null)
                country = "...";
        }

        if (name == null || name.equals("")) name = "";
        if (city == null || city.equals("")) city = "...";
        if (state == null || city.equals("")) state = "";
        // A non-empty state is joined to the city, so state "Centre" and city "Yaounde" display as
        // "Centre/Yaounde".
        if (!state.equals("")) state +="/";

        if (user_desc == null || user_desc.equals("")) user_desc = "...";

        orig_url = avatar_url;
        // Avatars are fetched over plain http on the remapped port
        avatar_url = ("https://profiles.example/img/profs/"+avatar_url).replace("https:","http:").replace("444","10444");

        // Anonymous classes can only capture effectively final locals, hence the copy.
        final String adapted_avatar_url = avatar_url;
        mAvatarImageView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatar(adapted_avatar_url);
            }
        });

        // htmlEncode escapes characters such as < and & so user text shows literally inside the
        // bold markup.
        mName.setText(Html.fromHtml("<strong>"+TextUtils.htmlEncode(name)+"</strong>"));
        mCity.setText(Html.fromHtml("<strong>"+TextUtils.htmlEncode(state + city) + "</strong>"));
        mCountry.setText(Html.fromHtml("<strong>"+TextUtils.htmlEncode(country)+"</strong>"));

        try {
            // getString fails when the fragment is detached; the exception is swallowed, leaving
            // the previous text.
            mInvitations.setText(Html.fromHtml("<strong>"+invitations+" "+getString(R.string.invitations)+"</strong>"));
        } catch (Exception e) {

        }
        // Unlike the other fields, the description is not encoded, so its markup is rendered.
        mProfileText.setText(Html.fromHtml(user_desc));

        if (avatar_url != null && !avatar_url.equals("")) {
            if (((ProfileActivity) getActivity()) != null) {
                final ImageView headerIV = ((ProfileActivity) getActivity()).getHeaderBgImageView();
                // The header backdrop is only loaded when the reply carried a non-empty AVATAR
                // value.
                if (headerIV != null && orig_url != null && !orig_url.equals("")) {
                    // A blurred copy of the avatar, radius 30, fills the header; on a failed load
                    // the default header drawable is restored.
                    ImageHandler.getSharedInstance(mContext).load(avatar_url)
                        .transform(new BlurTransformation(mContext, 30))
                        .into(headerIV, new Callback() {
                            @Override public void onSuccess() {}
                            @Override public void onError() {
                                headerIV.setImageResource(R.drawable.header_bg);
                            }
                    });
                }

                // The avatar is resized to the profile avatar dimensions in pixels, center-cropped
                // and given a white border; the placeholder shows while loading and is set again
                // on error.
                ImageHandler.getSharedInstance(mContext).load(avatar_url)
                        .resize(dim2Px(R.dimen.avatarIconProfileWidth), dim2Px(R.dimen.avatarIconProfileHeight))
                        .centerCrop()
                        .placeholder(R.drawable.avatar_rounded_big)
                        .transform(new BitmapBorderTransformation(10, 26, Color.parseColor("#ffffff")))
                        .into(mAvatarImageView, new Callback() {
                            @Override public void onSuccess() {}
                            @Override public void onError() {
                                mAvatarImageView.setImageResource(R.drawable.avatar_rounded_big);
                            }
                        });
            }
        }
    }

    @Override
    protected void loadFragment(Bundle b) {
        if (b != null) {
            // Keys written by whoever builds this fragment's bundle; "UserComment" must hold a
            // serialized UserComment.
            mCode = b.getString("code");
            mUComment = (UserComment)b.getSerializable("UserComment");

            if (mUComment == null) {
                // Without a comment there is no nickname or user key, so a failure notice is shown
                // and no request is made.
                Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            } else {
                loadPublicProfile(mUComment.getName(), mUComment.getFeeduser(), mCode);
            }
        }
    }

    private void loadPublicProfile(String nickname, String userkey, String code) {
        // The loading box stays up until the listener's callback hides it.
        showLoadingBox();
        mFeedMan.get_public_profile(code, userkey, nickname, mRemoteOperationListener);
    }

    /*
    **
    ** Avatar shower
    **
     */
    protected void showAvatar(String avatarURL) {
        if (avatarURL == null || avatarURL.equals("")) {
            return;
        }
        previewImageFromUrl(avatarURL);
    }
    /**
     * Shared across all preview dialogs; each load result resets it to 0 so a new image starts
     * unrotated.
     */
    private float mRotation = 0f;
    private void previewImageFromUrl(final String url) {
        String name = "";

        if (url == null || url.equals("")) {
            return;
        }

        // Translucent theme without a title bar makes the preview cover the screen.
        mPreviewDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mPreviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPreviewDialog.setContentView(R.layout.photoview_dialog);
        mPreviewDialog.setCancelable(true);

        LinearLayout layout = (LinearLayout)mPreviewDialog.findViewById(R.id.overlayLayout);
        // An empty listener makes the overlay clickable so taps on it are consumed rather than
        // passing to views behind.
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        TextView title = (TextView)mPreviewDialog.findViewById(R.id.user_nickname);
        final PhotoView photoView = (PhotoView) mPreviewDialog.findViewById(R.id.iv_photo);
        // The attacher adds pinch zoom and panning to the PhotoView and applies the rotation set
        // by the buttons.
        final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);

        ImageView rotate_left = (ImageView)mPreviewDialog.findViewById(R.id.rotate_left);
        ImageView rotate_right = (ImageView)mPreviewDialog.findViewById(R.id.rotate_right);
        rotate_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Rotation is absolute, so two left taps from 0 set the image to -90 degrees.
                mRotation -= 45f;
                mAttacher.setRotationTo(mRotation);
            }
        });
        rotate_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mRotation += 45f;
                mAttacher.setRotationTo(mRotation);
            }
        });

        if(photoView != null)
        {
            // URLs from showAvatar already use http, so the replace only matters for other
            // callers.
            ImageHandler.getSharedInstance(mContext).load(url.replace("https:", "http:")).into(
                    photoView,
                    new Callback()
                    {
                        @Override
                        public void onSuccess() {
                            mRotation = 0f;
                            // update makes the attacher recompute its matrix for the newly loaded
                            // drawable.
                            mAttacher.update();
                        }
                        @Override public void onError() {
                            mRotation = 0f;
                        }
                    }
            );

        }

        if (title != null) {
            // name is always empty here, so the title view is cleared.
            title.setText(name);
        }

        mPreviewDialog.show();
    }
}
