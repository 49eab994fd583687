// Stand-in for the aacplayer library (not served here): names the decoder kind; nothing is decoded.
package com.spoledge.aacplayer;

public class ArrayDecoder {

    final int decoder;

    private ArrayDecoder(int decoder) {
        this.decoder = decoder;
    }

    public static ArrayDecoder create(int decoder) {
        return new ArrayDecoder(decoder);
    }
}
