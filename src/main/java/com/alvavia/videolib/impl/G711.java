/*
 * Declares static native converters between PCM and G.711 A-law or μ-law buffers, backed by the
 * G711 library loaded when the class initializes.
 */
package com.alvavia.videolib.impl;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class G711 {
    static {
        try {
            System.loadLibrary("G711");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
    public static native int G711ATOPCM(byte[] alaw, int len, byte[] pcm);

    public static native int G711UTOPCM(byte[] ulaw, int len, byte[] pcm);

    public static native int PCM2G711A(byte[] pcm, int len, byte[] alaw);

    public static native int PCM2G711U(byte[] pcm, int len, byte[] ulaw);
}
