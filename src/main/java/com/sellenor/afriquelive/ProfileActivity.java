/*
 * Shows a user profile screen. A header fragment sits above a two-page ViewPager, and the tabs
 * show only icons, dimmed unless selected. The header is the editable own profile or another
 * user's profile. onCreate takes "UserComment", "code" and "myProfile" from saved state or intent
 * extras and hands that bundle to every fragment through loadFragments. Four seconds later message
 * 1501 reaches msgAdsHandler, which loads the interstitial and banner ads.
 * ProfilAdapter.getPageTitle caches each tab's icon span in mTabsIcon, and setUpTabStrip re-tints
 * those cached drawables whenever the page changes.
 */
package com.sellenor.afriquelive;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellenor.afriquelive.fragments.BaseFragment;
import com.sellenor.afriquelive.fragments.MyPlaylistFragment;
import com.sellenor.afriquelive.fragments.MyProfilFragment;
import com.sellenor.afriquelive.fragments.ProfilFragment;
import com.sellenor.afriquelive.fragments.UploadsFragment;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.camnews.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends BaseActivity {

    Toolbar toolbar;
    AdView adView;
    private InterstitialAd interstitialAd;
    private ViewPager mViewPager;
    /**
     * Maps tab position to the one-character span holding its icon; filled only by getPageTitle,
     * and setUpTabStrip changes the alpha of these drawables in place.
     */
    Map<Integer, SpannableStringBuilder> mTabsIcon = new HashMap<Integer, SpannableStringBuilder>();
    List<BaseFragment> mFragments;
    RelativeLayout mLoadingBox;
    /**
     * Stays null unless the saved state or the extras hold a "UserComment" entry.
     */
    UserComment mUComment = null;
    View mSepLineTop;
    /**
     * Selects the MyProfilFragment header and the edit menu; stays false unless a "myProfile" key
     * is present.
     */
    boolean mMyProfile = false;
    /**
     * Kept so onProfileUpdate can reload the header; null while viewing someone else's profile.
     */
    MyProfilFragment mMyProfilFragment;
    ImageView mHeaderBgIV;

    AdRequest adRequest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile2);
        // Must follow setContentView, since findViewById returns null before the layout is
        // inflated.
        init();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Stays null unless the source bundle contains "UserComment", in which case every fragment
        // is created with null arguments. Saved state wins over the intent, which works because
        // onSaveInstanceState copies the extras into it.
        Bundle b = null;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("UserComment")) {
                mUComment = (UserComment) savedInstanceState.getSerializable("UserComment");
                mCode = savedInstanceState.getString("code");
                b = savedInstanceState;
            }

            if (savedInstanceState.containsKey("myProfile"))
                mMyProfile = savedInstanceState.getBoolean("myProfile");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("UserComment")) {
                    mUComment = (UserComment) extras.getSerializable("UserComment");
                    mCode = extras.getString("code");
                    b = extras;
                }

                if (extras.containsKey("myProfile"))
                    mMyProfile = extras.getBoolean("myProfile");
            }
        }

        loadFragments(b);
        // The delay is measured on the uptime clock, so the ads load about 4000 ms after creation;
        // onDestroy removes a still-pending 1501.
        msgAdsHandler.sendEmptyMessageAtTime(1501, SystemClock.uptimeMillis() + 4000);
    }

    @Override
    public void onResume() {
        // adView stays null until the first 1501 message runs loadAds, hence the null checks in
        // the lifecycle methods.
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copying every intent extra means the restore branch of onCreate finds the same
        // "UserComment", "code" and "myProfile" keys after recreation.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            outState.putAll(extras);
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending delayed message keeps loadAds and loadAdsInt from running on a
        // destroyed activity.
        msgAdsHandler.removeMessages(1501);
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    protected void init() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mLoadingBox = (RelativeLayout) findViewById(R.id.loadingBox);
        mHeaderBgIV = (ImageView) findViewById(R.id.image_header);
    }


    public boolean isMyProfile() {
        return mMyProfile;
    }

    public ImageView getHeaderBgImageView() {
        return mHeaderBgIV;
    }

    /**
     * Loads the banner. When the show_ads resource is false, the view is hidden and no request is
     * sent. Otherwise the request lists the emulator and fixed device ids as test devices.
     */
    private void loadAds() {

        adView = (AdView) findViewById(R.id.adView);
        if (!getResources().getBoolean(R.bool.show_ads))
            adView.setVisibility(View.GONE);
        else {
            adRequest = new AdRequest.Builder().
                    addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
                    addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3").
                    addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C").
                    addTestDevice("56A835214D632DE746EF2D6C8A7C3AA4").
                    addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75").
                    addTestDevice("292D1A43DB6317064CF1B676F135657B").
                    build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Loads an interstitial only when ads are enabled and either the settings allow a news
     * interstitial or force is true. A forced call also resets that settings state. The ad shows
     * as soon as it loads, and load failures are ignored.
     */
    public void loadAdsInt(boolean force) {
        if (!getResources().getBoolean(R.bool.show_ads)
                || (!mSettings.shouldShowNewsInterstitialAds() && !force))
            return;

        if (force)
            mSettings.resetShowNewsInterstitialAds();

        String ID = getString(R.string.int_unit_id);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded())
                    interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });

        // Any exception from building or loading the request is caught, so the activity keeps
        // running without an interstitial.
        try {
            AdRequest adRequest_int = new AdRequest.Builder().
                    addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
                    addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3").
                    addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75").
                    addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C").
                    build();
            interstitialAd.loadAd(adRequest_int);
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes this screen's own-profile header when present, then passes the found flag to the
     * FragmentsController singleton if one exists.
     */
    @Override
    public void onProfileUpdate(boolean found) {
        if (mMyProfilFragment != null)
            mMyProfilFragment.reload();

        if (FragmentsController.getInstance() != null)
            FragmentsController.getInstance().onProfileUpdate(found);
    }

    /**
     * hide loading box
     */
    protected void hideLoadingBox() {
        // Runs from both remote-listener callbacks once profile data arrives; the separator is
        // only recoloured when that view reference is set.
        if (mLoadingBox != null)
            mLoadingBox.setVisibility(View.GONE);

        if (mSepLineTop != null) {
            int color = Color.parseColor("#161616");
            mSepLineTop.setBackgroundColor(color);
        }
    }

    protected void loadFragments(Bundle b) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // After recreation the FragmentManager has already restored the header, so it is reused
        // rather than added twice; only a MyProfilFragment is kept in the field.
        Fragment header = fm.findFragmentById(R.id.profil_container);
        if (header != null) {
            if (header instanceof MyProfilFragment)
                mMyProfilFragment = (MyProfilFragment) header;
        } else if (mMyProfile) {
            mMyProfilFragment = MyProfilFragment.newInstance(R.string.title_my_profile,
                    R.drawable.ic_action_home, b);
            ft.add(R.id.profil_container, mMyProfilFragment);
        } else {
            ft.add(R.id.profil_container,
                    ProfilFragment.newInstance(R.string.title_profile,
                            R.drawable.ic_action_home, b));
        }
        ft.commit();

        // The pages are fixed in order: playlist at position 0 and uploads at position 1. These
        // positions are the keys used for the tab icons.
        mFragments = new ArrayList<BaseFragment>();
        mFragments.add(MyPlaylistFragment.newInstance(R.string.title_playlist,
                R.drawable.play_red, b));
        mFragments.add(UploadsFragment.newInstance(R.string.title_media,
                R.drawable.ic_media, b));


        ProfilAdapter adapter = new ProfilAdapter(
                getSupportFragmentManager(), mFragments);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);
        // Only onPageSelected acts; it re-tints the tab icons for the new position.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setUpTabStrip(position);
                getString(mFragments.get(position).getTitle());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Marks the first tab as selected; positions whose title has not yet been built have no
        // entry in mTabsIcon and are simply not visited.
        setUpTabStrip(0);
    }

    /**
     * Last selected position; getPageTitle reads it so a rebuilt icon gets the right alpha.
     */
    int mIntSelPos = 0;

    /**
     * For each cached tab, takes the ImageSpan covering character 0 and sets its drawable to alpha
     * 255 when selected or 64 otherwise. Example: for pos 1, tab 0 gets 64, tab 1 gets 255, and
     * mIntSelPos becomes 1.
     */
    public void setUpTabStrip(int pos) {
        for (Integer i : mTabsIcon.keySet()) {
            SpannableStringBuilder sb = mTabsIcon.get(i);
            ImageSpan[] spans = sb.getSpans(0, 1, ImageSpan.class);
            Drawable drawable = spans[0].getDrawable();
            if (i == pos) {
                mIntSelPos = i;
                drawable.setAlpha(255);
            } else
                drawable.setAlpha(64);
        }
    }

    /**
     * Serves the prebuilt fragment list, so getItem returns the same instances the activity holds.
     */
    class ProfilAdapter extends FragmentPagerAdapter {
        private List<BaseFragment> mFragments;

        public ProfilAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            android.support.v4.app.Fragment f = (android.support.v4.app.Fragment) mFragments.get(position);
            return f;
        }


        /**
         * Builds a one-space span carrying the tab icon and caches it by position for
         * setUpTabStrip. The tab shows that icon.
         */
        public CharSequence getPageTitle(int position) {
            String title = getString(mFragments.get(position).getTitle());
            SpannableStringBuilder sb = new SpannableStringBuilder(" ");
            int res_icon = mFragments.get(position).getTitleIcon();

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), res_icon, null);
            // ImageSpan draws using the drawable's bounds, so they are set to its intrinsic size
            // or nothing would be visible.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Starts fully opaque and is dimmed to 64 unless this is the selected tab, matching
            // the values setUpTabStrip applies.
            drawable.setAlpha(255);
            if (position != mIntSelPos)
                drawable.setAlpha(64);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Replaces any earlier entry for this position, so setUpTabStrip always tints the
            // drawable currently displayed.
            mTabsIcon.put(Integer.valueOf(position), sb);

            return sb;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit menu appears only on the user's own profile; returning true still lets the
        // action bar show the home button.
        if (isMyProfile()) {
            getMenuInflater().inflate(R.menu.menu_profile, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Home acts as back and action_profile opens the inherited editProfile; both then fall
        // through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_profile:
                editProfile();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the id and bundle in a Message and runs msgHandler.handleMessage directly on the
     * calling thread instead of queueing it; that handler switches on the bundle's "MSG_ID", not
     * on what.
     */
    @Override
    protected void handleMessage(int m_id, final Bundle b) {
        Message msg = msgHandler.obtainMessage();
        msg.what = m_id;
        msg.setData(b);
        msgHandler.handleMessage(msg);
    }

    @Override
    protected Handler getMsgHandler() {
        return msgHandler;
    }

    /**
     * Both callbacks only hide the loading overlay when a profile reply arrives.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        public void onGetProfile(Map<?, ?> followers) {
            hideLoadingBox();

            if (followers != null && followers.isEmpty()) {
            }
        }

        public void onGetPublicProfile(Map<?, ?> followers) {
            hideLoadingBox();

            if (followers != null && followers.isEmpty()) {
            }
        }
    };

    /**
     * On 1501 it first requests an interstitial without forcing, then the banner.
     */
    Handler msgAdsHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1501:
                    loadAdsInt(false);
                    loadAds();
                    break;
                default:
                    break;
            }
        }
    };

    Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            switch (msg_id) {
                case 1000:
                    msg.getData().getBundle("PAYLOAD");
                    break;
                default:
                    break;
            }
        }
    };
}
