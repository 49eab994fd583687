// Stand-in for the aacplayer library (not served here): the AACPlayer made with an ArrayDecoder.
package com.spoledge.aacplayer;

public class ArrayAACPlayer extends AACPlayer {

    public ArrayAACPlayer(ArrayDecoder decoder, PlayerCallback callback, int audioBufferCapacityMs,
                          int decodeBufferCapacityMs) {
        super(callback, decoder.decoder);
    }
}
