// Stand-in for the m3u8 parser library (not served here): a small working M3U/M3U8 parser. Every line that is
// not blank and not a '#' tag is an entry; an entry after #EXT-X-STREAM-INF, or whose path ends in .m3u/.m3u8,
// is a playlist, any other a media.
package net.chilicat.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {

    private final List<Element> mElements;

    private Playlist(List<Element> elements) {
        mElements = Collections.unmodifiableList(elements);
    }

    public static Playlist parse(InputStream in) throws IOException {
        List<Element> elements = new ArrayList<Element>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            boolean streamInf = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", "").trim();
                if (line.isEmpty())
                    continue;
                if (line.startsWith("#")) {
                    if (line.startsWith("#EXT-X-STREAM-INF"))
                        streamInf = true;
                    continue;
                }
                URI uri = URI.create(line.replace(" ", "%20"));
                String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
                boolean playList = streamInf || path.endsWith(".m3u8") || path.endsWith(".m3u");
                elements.add(new Entry(uri, playList));
                streamInf = false;
            }
        } finally {
            reader.close();
        }
        return new Playlist(elements);
    }

    public List<Element> getElements() {
        return mElements;
    }

    private static class Entry implements Element {

        private final URI mUri;
        private final boolean mPlayList;

        Entry(URI uri, boolean playList) {
            mUri = uri;
            mPlayList = playList;
        }

        public boolean isMedia() {
            return !mPlayList;
        }

        public boolean isPlayList() {
            return mPlayList;
        }

        public URI getURI() {
            return mUri;
        }
    }
}
