// Stand-in for the aacdecoder library (not served here): no decoding and no audio output. playAsync opens the
// stream (asking for ICY metadata), creates and starts an AudioTrack and reports it (playerAudioTrackCreated), as
// the library does, but writes nothing to it; reports playerStarted, reads the stream and reports
// StreamTitle/StreamUrl from its ICY metadata blocks, then stops the track and reports playerStopped on stop() or
// at the end, playerException on a failure.
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {

    private static final Pattern META_FIELD = Pattern.compile("(StreamTitle|StreamUrl)='(.*?)';");

    private final PlayerCallback mCallback;
    private volatile boolean mStopped;
    private volatile HttpURLConnection mConnection;

    /**
     * Both buffer sizes are ignored here; the library sizes its audio and decode buffers from
     * them.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        mCallback = callback;
    }

    public void playAsync(final String url) {
        mStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "MultiPlayer").start();
    }

    // Closes the stream, so the reading thread ends at once and reports playerStopped.
    public void stop() {
        mStopped = true;
        HttpURLConnection con = mConnection;
        if (con != null)
            con.disconnect();
    }

    private void play(String url) {
        HttpURLConnection con = null;
        AudioTrack track = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            mConnection = con;
            con.setRequestProperty("Icy-MetaData", "1");
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            InputStream in = con.getInputStream();
            int metaint = con.getHeaderFieldInt("icy-metaint", 0);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, 44100 * 4, AudioTrack.MODE_STREAM);
            mCallback.playerAudioTrackCreated(track);
            track.play();
            if (!mStopped)
                mCallback.playerStarted();
            // This loop never calls playerPCMFeedBuffer, though the library reports buffer levels
            // through it.
            byte[] buf = new byte[8192];
            while (!mStopped) {
                // Without metaint the stream is audio only; with it, every metaint audio bytes come
                // a length byte (times 16) and that many bytes of metadata text.
                if (metaint <= 0) {
                    if (in.read(buf) < 0)
                        break;
                    continue;
                }
                if (!skip(in, buf, metaint))
                    break;
                int length = in.read();
                if (length < 0)
                    break;
                byte[] meta = new byte[length * 16];
                if (!readFully(in, meta))
                    break;
                if (meta.length > 0)
                    reportMetadata(new String(meta, "UTF-8"));
            }
        } catch (Throwable t) {
            if (!mStopped) {
                close(con, track);
                mCallback.playerException(t);
                return;
            }
        }
        close(con, track);
        // perf is always 0 here; the library passes a decoding performance figure.
        mCallback.playerStopped(0);
    }

    // Reads and drops count bytes (the audio); false at the end of the stream.
    private static boolean skip(InputStream in, byte[] buf, int count) throws IOException {
        while (count > 0) {
            int n = in.read(buf, 0, Math.min(count, buf.length));
            if (n < 0)
                return false;
            count -= n;
        }
        return true;
    }

    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0)
                return false;
            off += n;
        }
        return true;
    }

    private static void close(HttpURLConnection con, AudioTrack track) {
        if (track != null) {
            track.stop();
            track.release();
        }
        if (con != null)
            con.disconnect();
    }

    private void reportMetadata(String text) {
        Matcher m = META_FIELD.matcher(text);
        while (m.find())
            mCallback.playerMetadata(m.group(1), m.group(2));
    }
}
