/*
 * Shows the signed-in user's profile: avatar, nickname, place and description, fetched through the
 * feed manager by the fragment's code and the user's email. loadFragment and reloadProfile both
 * start the fetch through loadProfile. The listener's onGetProfile hides the loading box and hands
 * the reply map to loadProfileData. That method fills the text views and loads the avatar twice
 * with Picasso: once blurred into the host's header image, and once cropped and bordered into the
 * avatar view. Tapping the avatar opens a full-screen dialog with a zoomable, rotatable copy.
 */
package com.sellenor.afriquelive.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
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
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MyProfilFragment extends BaseFragment {

    ImageView mAvatarImageView;
    TextView mCountry;
    TextView mCity;
    TextView mName;
    TextView mProfileText;
    Dialog mPreviewDialog;
    /**
     * Rotation of the preview image in degrees. Each button press moves it by 45, and it is set
     * back to 0 whenever an image load succeeds or fails.
     */
    private float mRotation = 0;

    public MyProfilFragment() {
    }

    public static MyProfilFragment newInstance(int title, int res, Bundle extras) {
        MyProfilFragment fragment = new MyProfilFragment();
        Bundle args = new Bundle();
        fragment.setTitle(title);
        fragment.setTitleIcon(res);
        args.putInt("param1_int", title);
        args.putInt("param2_int", res);
        args.putBundle("param2", extras);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_profil);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Only looks up views, without calling super.initViews(); mainView must already hold the
     * fragment_profil layout.
     */
    protected void initViews() {
        mAvatarImageView = (ImageView) mainView.findViewById(R.id.avatar);
        mCountry = (TextView) mainView.findViewById(R.id.country);
        mCity = (TextView) mainView.findViewById(R.id.city);
        mProfileText = (TextView) mainView.findViewById(R.id.profileText);
        mName = (TextView) mainView.findViewById(R.id.name);
    }

    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        @Override
        public void onGetProfile(Map<?, ?> data) {
            hideLoadingBox();
            loadProfileData(data);
        }
    };

    /**
     * A null or empty reply leaves every view unchanged. Missing fields fall back: country, city
     * and description to "...", and name to "".
     */
    private void loadProfileData(Map<?, ?> data) {
        if (data != null && !data.isEmpty()) {
            String avatar_url;
            String orig_url;
            String name;
            String country;
            String city;
            String state;
            String user_desc;
            String s;
            avatar_url = (String) data.get("AVATAR");
            name = (String) data.get("NICKNAME");
            country = (String) data.get("USER_COUNTRY");
            city = (String) data.get("USER_CITY");
            state = (String) data.get("USER_STATE");
            user_desc = (String) data.get("USER_DESC");
            s = (String) data.get("feeduser");
            if (country == null) {
                country = "...";
            } else {
                // The country field is read as a region code and shown by its name in the device
                // language; for example, "FR" shows as "France" under an English locale.
                Locale l = new Locale("", country);
                country = l.getDisplayCountry();
                if (country == null) {
                    country = "...";
                }
            }
            if (name == null || name.equals("")) {
                name = "";
            }
            if (city == null || city.equals("")) {
                city = "...";
            }
            // A null state becomes ""; the city test never matches, as an empty city was already
            // replaced with "...".
            if (state == null || city.equals("")) {
                state = "";
            }
            // A non-empty state is joined before the city with a slash, so state "Ogun" and city
            // "Abeokuta" show as "Ogun/Abeokuta".
            if (!state.equals("")) {
                state += "/";
            }
            if (user_desc == null || user_desc.equals("")) {
                user_desc = "...";
            }
            // orig_url keeps the raw field, so the header blur can be skipped when the profile has
            // no avatar name, even though the prefixed URL is never empty.
            orig_url = avatar_url;
            avatar_url = "https://media.example/img/profs/" + avatar_url;
            // Replaces every "444" anywhere in the full URL, not just in the file name, with
            // "10444".
            avatar_url = avatar_url.replace("444", "10444");
            // Copied into a final local so the click listener below can capture it.
            final String adapted_avatar_url = avatar_url;
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAvatar(adapted_avatar_url);
                }
            });

            // Each value is wrapped in <strong> and parsed by Html.fromHtml, so markup inside a
            // value is rendered as well; the description is parsed as HTML without wrapping.
            mName.setText(Html.fromHtml("<strong>" + name + "</strong>"));
            mCity.setText(Html.fromHtml("<strong>" + state + city + "</strong>"));
            mCountry.setText(Html.fromHtml("<strong>" + country + "</strong>"));
            mProfileText.setText(Html.fromHtml(user_desc));
            if (avatar_url != null && !avatar_url.equals("")) {
                if (getActivity() != null) {
                    try {
                        // A new Picasso instance is built on each call. Any exception in this
                        // block, including a failed ProfileActivity cast, is swallowed and leaves
                        // the text already set.
                        Picasso mPicasso = new Picasso.Builder(getActivity()).build();
                        final ImageView headerIV = ((ProfileActivity) getActivity()).getHeaderBgImageView();
                        if (headerIV != null && orig_url != null && !orig_url.equals("")) {
                            // The header gets the avatar blurred with radius 30 and falls back to
                            // R.drawable.header_bg if the load fails.
                            mPicasso.load(avatar_url)
                                    .transform(new BlurTransformation(mContext, 30))
                                    .into(headerIV, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError() {
                                            headerIV.setImageResource(R.drawable.header_bg);
                                        }
                                    });
                        }

                        // The avatar is resized to the avatarIconProfile dimensions,
                        // center-cropped and given a white border; the rounded placeholder shows
                        // while it loads and again on error.
                        mPicasso.load(avatar_url)
                                .resize(dim2Px(R.dimen.avatarIconProfileWidth),
                                        dim2Px(R.dimen.avatarIconProfileHeight))
                                .centerCrop()
                                .placeholder(R.drawable.avatar_rounded_big)
                                .transform(new BitmapBorderTransformation(10, 26, Color.parseColor("#ffffff")))
                                .into(mAvatarImageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        mAvatarImageView.setImageResource(R.drawable.avatar_rounded_big);
                                    }
                                });
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    @Override
    protected void loadFragment(Bundle b) {
        // The UserComment serves only as a gate: the profile is always fetched by the signed-in
        // email, never by the comment's user.
        mCode = b.getString("code");
        mUComment = (UserComment) b.getSerializable("UserComment");
        if (mUComment == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
        } else {
            loadProfile(mCode, mSettings.getUserEmail());
        }
    }

    @Override
    public void reload() {
        reloadProfile();
    }

    /**
     * Depends on an earlier loadFragment having set mUComment and mCode; otherwise it only shows
     * the failure message.
     */
    public void reloadProfile() {
        if (mUComment != null && mCode != null) {
            loadProfile(mCode, mSettings.getUserEmail());
        } else {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
        }
    }

    private void loadProfile(String code, String email) {
        showLoadingBox();
        mFeedMan.get_profile(
                code,
                email,
                mRemoteOperationListener
        );
    }

    protected void showAvatar(final String url) {
        if (url != null && !url.equals("")) {
            previewImageFromUrl(url);
        }
    }

    private void previewImageFromUrl(final String url) {
        // name is never changed from "", so the nickname view in the dialog is always blanked.
        String name = "";
        if (url != null && !url.equals("")) {
            // A translucent theme without a title bar lets the image cover the screen;
            // setCancelable lets the back key dismiss the dialog.
            mPreviewDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
            mPreviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPreviewDialog.setContentView(R.layout.photoview_dialog);
            mPreviewDialog.setCancelable(true);
            LinearLayout layout = (LinearLayout) mPreviewDialog.findViewById(R.id.overlayLayout);
            // Setting an empty click listener makes the overlay clickable, so taps on it are
            // consumed and do nothing.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {}
            });
            TextView title = (TextView) mPreviewDialog.findViewById(R.id.user_nickname);

            final PhotoView photoView = (PhotoView) mPreviewDialog.findViewById(R.id.iv_photo);

            // The attacher adds zoom and rotation to the PhotoView. Both rotate buttons step the
            // shared mRotation, so one left press and one right press bring it back to 0.
            final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
            ImageView rotate_left = (ImageView) mPreviewDialog.findViewById(R.id.rotate_left);
            ImageView rotate_right = (ImageView) mPreviewDialog.findViewById(R.id.rotate_right);
            rotate_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mRotation = mRotation - 45;
                    mAttacher.setRotationTo(mRotation);
                }
            });
            rotate_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mRotation = mRotation + 45;
                    mAttacher.setRotationTo(mRotation);
                }
            });
            if (photoView != null) {
                // Loads through the shared ImageHandler with "https:" swapped for "http:". On
                // success, update() refreshes the attacher for the new drawable.
                ImageHandler.getSharedInstance(mContext).load(url.replace("https:", "http:"))
                        .into(photoView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                mRotation = 0;
                                mAttacher.update();
                            }

                            @Override
                            public void onError() {
                                mRotation = 0;
                            }
                        });
            }
            if (title != null)
                title.setText(name);
            mPreviewDialog.show();
        }
    }


}
