/*
 * Plays a TV station's stream full screen in GiraffePlayer. onCreate reads a "media" map of name,
 * country, image and url, from saved state first and otherwise from the intent. With a non-empty
 * url it stops the audio PlaybackService, configures the player and starts an ad timer; otherwise
 * it shows an invalid-url message. onResume starts the stream and onPause stops it. The timer
 * posts one interstitial load to the main thread and then cancels itself, and onDestroy releases
 * the player and the timer.
 */
package com.sellenor.afriquelive;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;

import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tcking.github.com.giraffeplayer.GiraffePlayer;

public class TVPlayerActivity extends AppCompatActivity {
    private static final String TAG = TVPlayerActivity.class.getName();

    /**
     * Created during activity construction on the main thread, so runnables posted from the
     * Timer's background thread run on the UI thread.
     */
    final Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;

    private String mStationName, mStationUrl, mCode;
    /**
     * These static fields are shared by all instances and outlive the activity; each launch with a
     * media map overwrites them.
     */
    private static String mLogoUrl = null;
    private static InterstitialAd interstitialAd = null;
    private static HashMap<String, String> mTvSation = null;
    AtomicBoolean mFirst = new AtomicBoolean(true);

    @Override
    protected void onCreate(Bundle icicle) {
        // A window feature must be requested before any content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);

        setContentView(R.layout.activity_tvplayer);

        if (icicle != null) {
            if (icicle.containsKey("media"))
                mTvSation = (HashMap) icicle.getSerializable("media");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("media"))
                mTvSation = (HashMap) extras.getSerializable("media");
        }

        if (mTvSation != null) {
            mStationName = mTvSation.get("name");
            mCode = mTvSation.get("country");
            mLogoUrl = mTvSation.get("image");
            if (mLogoUrl != null && !mLogoUrl.contains("http://")
                    && !mLogoUrl.contains("https://"))
                mLogoUrl = "http://media-host.example/img/radio_icon/" + mLogoUrl;
            mStationUrl = mTvSation.get("url");
        }

        // With no url the player is never created, so every lifecycle method below finds player
        // null and skips it.
        if (mStationUrl != null && !mStationUrl.equals("")) {
            // Stops the audio playback service first so its stream does not play alongside the
            // video.
            if (PlaybackService.getInstance() != null)
                PlaybackService.getInstance().sendStopSignal();
            player = new GiraffePlayer(this);
            player.setTitle(mStationName);
            player.setFullScreenOnly(true);
            player.onInfo(mOnInfoListener);
            player.setScaleType("fillParent");
            player.setTitle(TextUtils.isEmpty(mStationName) ? "" : mStationName);
            player.setShowNavIcon(true);
            startTimer();
        } else
            Utils.showInfo(this, R.string.invalid_url);
    }

    GiraffePlayer.OnInfoListener mOnInfoListener = new GiraffePlayer.OnInfoListener() {
        public void onInfo(int what, int extra) {
            switch (what) {
                // buffering end
                case 702:
                    if (mFirst.get() == false) {
                        loadAdsInt();
                        mFirst.set(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Gated only by the show_ads resource. Each call replaces the static interstitial, which shows
     * itself once loaded; load failures are ignored.
     */
    public void loadAdsInt() {
        if (!getResources().getBoolean(R.bool.show_ads))
            return;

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

        AdRequest adRequest_int = new AdRequest.Builder().
                addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
                addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3").
                build();
        interstitialAd.loadAd(adRequest_int);
    }

    /**
     * The first run is after 60000 ms and the period is 1200000 ms, although the task cancels the
     * timer on its first run.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer: first run after 1 minute, then every 20 minutes
        timer.schedule(timerTask, 1000 * 60, 1000 * 60 * 20);
    }

    /**
     * Once timer is null, repeat calls such as the one from onDestroy do nothing.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void initializeTimerTask() {
        // run executes on the Timer's own thread, so the ad work is posted to handler.
        timerTask = new TimerTask() {
            public void run() {
                //use a handler to load the ad on the main thread
                handler.post(new Runnable() {
                    public void run() {
                        loadAdsInt();
                        // Cancelling after the first load means the timer yields a single
                        // interstitial per activity.
                        stoptimertask();
                    }
                });
            }
        };
    }


    GiraffePlayer player;

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and calling play with the url in onResume restarts the stream each time
        // the screen returns.
        if (player != null) player.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) player.play(mStationUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer here keeps a pending task from loading an ad after the activity is
        // gone.
        if (player != null) player.onDestroy();

        stoptimertask();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) player.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when there is no player or the player reports it did not
        // handle the press.
        if (player == null || !player.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
