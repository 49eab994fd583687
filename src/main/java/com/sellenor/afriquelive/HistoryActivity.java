/*
 * Titles the history screen from the "feed_category" extra and, on a fresh start only, places a
 * VertChannelsFragment that takes the activity's extras as its arguments, then tints the status
 * bar.
 */
package com.sellenor.afriquelive;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellenor.afriquelive.fragments.VertChannelsFragment;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.camnews.R;

/**
 * Hosts a VertChannelsFragment in history mode. The extras ("feed_code", and "feed_category" equal
 * to the history string) are its arguments.
 */
public class HistoryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Bundle args = getIntent().getExtras();
        if (args == null) {
            // Without extras the fragment still gets a non-null, empty argument bundle.
            args = new Bundle();
        }
        if (args.getString("feed_category") != null) {
            setTitle(args.getString("feed_category"));
        }

        // After recreation the framework has already restored the fragment; replacing it again
        // would swap it for a fresh one and drop its state.
        if (savedInstanceState == null) {
            VertChannelsFragment fragment = new VertChannelsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment).commit();
        }
        ViewUtilities.updateStatusBarColor(this);
    }
}
