/*
 * Stand-in for the native G.711 library behind G711, as a Robolectric shadow: u-law to 16-bit little-endian PCM,
 * as the ITU-T G.711 standard defines it.
 */
package com.alvavia.videolib.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(G711.class)
public class ShadowG711 {
    @Implementation
    protected static int G711UTOPCM(byte[] ulaw, int len, byte[] pcm) {
        for (int i = 0; i < len; i++) {
            int u = ~ulaw[i] & 0xff;
            int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
            int sample = (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return 2 * len;
    }
}
