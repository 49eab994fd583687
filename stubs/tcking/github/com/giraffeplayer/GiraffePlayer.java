// Stand-in for the GiraffePlayer video library (not served here): renders nothing. It keeps the URL and the
// play state and tells its OnInfoListener when buffering starts and ends (MediaPlayer info codes 701/702).
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

public class GiraffePlayer {

    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnInfoListener mOnInfoListener;
    private String mTitle;
    private String mScaleType;
    private boolean mFullScreenOnly;
    private boolean mShowNavIcon;
    private String mUrl;
    private boolean mPlaying;

    public GiraffePlayer(Activity activity) {
    }

    public GiraffePlayer setTitle(String title) {
        mTitle = title;
        return this;
    }

    public void setFullScreenOnly(boolean fullScreenOnly) {
        mFullScreenOnly = fullScreenOnly;
    }

    public GiraffePlayer onInfo(OnInfoListener listener) {
        mOnInfoListener = listener;
        return this;
    }

    public GiraffePlayer setScaleType(String scaleType) {
        mScaleType = scaleType;
        return this;
    }

    public GiraffePlayer setShowNavIcon(boolean show) {
        mShowNavIcon = show;
        return this;
    }

    /**
     * Unlike the library, nothing is loaded from the URL; buffering start and end are reported
     * back to back.
     */
    public void play(String url) {
        mUrl = url;
        mPlaying = true;
        report(MediaPlayer.MEDIA_INFO_BUFFERING_START);
        report(MediaPlayer.MEDIA_INFO_BUFFERING_END);
    }

    public void stop() {
        mPlaying = false;
    }

    public void onDestroy() {
        mPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    // Nothing is shown full screen or in a panel to leave, so back is never consumed.
    public boolean onBackPressed() {
        return false;
    }

    private void report(final int what) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlaying && mOnInfoListener != null)
                    mOnInfoListener.onInfo(what, 0);
            }
        });
    }
}
