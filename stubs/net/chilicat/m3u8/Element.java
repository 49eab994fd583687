// Stand-in for the m3u8 parser library (not served here): one entry of a playlist.
package net.chilicat.m3u8;

import java.net.URI;

public interface Element {

    boolean isMedia();

    boolean isPlayList();

    URI getURI();
}
