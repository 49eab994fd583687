/*
 * Opens a screen holding one DSLVFragment: onCreate reads the code and category extras, builds the
 * fragment with the fixed flags below, swaps it into R.id.container, and then restyles the
 * action-bar title.
 */
package com.sellenor.afriquelive;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.sellenor.afriquelive.fragments.DSLVFragment;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.camnews.R;

/**
 * Hosts one DSLVFragment configured from the fixed field values below, plus the optional "code"
 * (or "feed_code" and "feed_category") extras.
 */
public class ShuffleActivity extends FragmentActivity {
    /**
     * Tag under which the fragment is placed in the container, so it can be looked up later by
     * tag.
     */
    private String mTag = "shuffleTag";
    private Fragment fragment;
    private int mNumHeaders = 0;
    private int mNumFooters = 0;
    private int mDragStartMode = 1;
    private boolean mRemoveEnabled = false;
    private int mRemoveMode = 1;
    private boolean mSortEnabled = true;
    private boolean mDragEnabled = true;
    private String mCategory = null;
    private String mCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The station pages put "code"; a news page puts "feed_code" and "feed_category".
        if (extras != null) {
            // "code" is preferred, and "feed_code" is the fallback default; with neither key mCode
            // stays null, as does mCategory without "feed_category".
            mCode = extras.getString("code", extras.getString("feed_code"));
            mCategory = extras.getString("feed_category");
        }

        setContentView(R.layout.activity_shuffle);
        fragment = getNewDslvFragment();
        // replace rather than add means a fragment restored after recreation is swapped out
        // instead of stacked under a new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, mTag).commit();
        setTitle(getString(R.string.title_activity_shuffle));
        ViewUtilities.updateStatusBarColor(this);
    }

    /**
     * Returns a DSLVFragment configured with this activity's settings.
     */
    private Fragment getNewDslvFragment() {
        // The flags and the code and category are written onto the instance before the transaction
        // is committed.
        Fragment f = DSLVFragment.newInstance(this, mNumHeaders, mNumFooters);
        ((DSLVFragment) f).removeMode = mRemoveMode;
        ((DSLVFragment) f).removeEnabled = mRemoveEnabled;
        ((DSLVFragment) f).dragStartMode = mDragStartMode;
        ((DSLVFragment) f).sortEnabled = mSortEnabled;
        ((DSLVFragment) f).dragEnabled = mDragEnabled;
        ((DSLVFragment) f).mCategory = mCategory;
        ((DSLVFragment) f).mCode = mCode;
        return f;
    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Looks up the platform's action-bar title view by resource name. When that view is not
        // found, the title is set without styling; otherwise it gets a fixed colour, text size 17
        // and the asset font.
        int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
        if (actionBarTitleView != null) {
            actionBarTitleView.setTextColor(Color.parseColor("#99ac18"));
            actionBarTitleView.setTextSize(17);
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Regular.ttf");
            if (actionBarTitleView != null)
                actionBarTitleView.setTypeface(tf);
        }
    }
}
