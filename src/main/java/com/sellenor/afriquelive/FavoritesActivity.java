package com.sellenor.afriquelive;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.camnews.R;

/**
 * Hosts a RadioFragment in favourites mode: the stations marked as favourite.
 */
public class FavoritesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        setTitle(getString(R.string.favorites_title));

        // A recreated activity keeps the fragment restored by the framework.
        if (savedInstanceState == null) {
            // The code is read only when the fragment is first added; a restored fragment keeps
            // the arguments it was created with.
            String code = Settings.getInstance(this).getLastSelectedCode();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, RadioFragment.newInstance(code, null, null, null, true)).commit();
        }
        // Runs on every creation, restored or not, because it sits outside the saved-state check.
        ViewUtilities.updateStatusBarColor(this);
    }
}
