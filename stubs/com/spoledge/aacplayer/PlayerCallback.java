// Stand-in for the aacplayer library (not served here): what AACPlayer reports to. The shared methods have the
// same signatures as com.spoledge.aacdecoder.PlayerCallback, as one class implements both.
package com.spoledge.aacplayer;

public interface PlayerCallback {

    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerStopped(int perf);

    void playerException(Throwable t);

    void androidPlayerException(Throwable t);

    void playerMetadata(String key, String value);
}
