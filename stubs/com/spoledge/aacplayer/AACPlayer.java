// Stand-in for the aacplayer library (not served here): no decoding and no audio output. playAsync reads the
// stream like the aacdecoder stand-in (com.spoledge.aacdecoder.MultiPlayer) and passes on its reports:
// playerStarted, ICY metadata, playerStopped on stop or at the end, playerException on a failure.
package com.spoledge.aacplayer;

import android.media.AudioTrack;

import com.spoledge.aacdecoder.MultiPlayer;

public abstract class AACPlayer {

    private final PlayerCallback mCallback;
    private final int mDecoder;
    private MultiPlayer mReader;
    private volatile boolean mPlaying;

    protected AACPlayer(PlayerCallback callback, int decoder) {
        mCallback = callback;
        mDecoder = decoder;
    }

    public synchronized void playAsync(String url, int expectedKBitSecRate) {
        stop(true);
        mReader = new MultiPlayer(new com.spoledge.aacdecoder.PlayerCallback() {
            public void playerStarted() {
                mPlaying = true;
                mCallback.playerStarted();
            }

            public void playerPCMFeedBuffer(boolean isPlaying, int sizeMs, int capacityMs) {
            }

            public void playerStopped(int perf) {
                mPlaying = false;
                mCallback.playerStopped(perf);
            }

            public void playerException(Throwable t) {
                mPlaying = false;
                mCallback.playerException(t);
            }

            public void playerMetadata(String key, String value) {
                mCallback.playerMetadata(key, value);
            }

            public void playerAudioTrackCreated(AudioTrack audioTrack) {
            }
        }, 0, 0);
        mReader.playAsync(url);
    }

    // Both forms stop reading; playerStopped follows from the reading thread.
    public synchronized void stop(boolean wait) {
        mPlaying = false;
        if (mReader != null) {
            mReader.stop();
            mReader = null;
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public int getDecoder() {
        return mDecoder;
    }
}
