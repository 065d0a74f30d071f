/*
 * Stand-in for the native decoder library (ffmpeg with "SonyDecoder") behind SonyDecoder, as a Robolectric shadow.
 * It decodes nothing: it takes the data, counts it, and hands back one RGB565 frame per input through the
 * decoder's DataCallBack, at the size the decoder opened the stream with, a grey whose shade follows the count.
 */
package com.alvavia.videolib.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.alvavia.videolib.impl.SonyDecoder")
public class ShadowSonyDecoder {
    @RealObject
    private Object decoder;
    /** Bytes and inputs taken. */
    public long bytes;
    public int inputs;

    @Implementation
    protected boolean InputData(byte[] buf, int size) {
        if (buf == null || size < 0 || size > buf.length) {
            return false;
        }
        bytes += size;
        inputs++;
        int width = ReflectionHelpers.getField(decoder, "width");
        int height = ReflectionHelpers.getField(decoder, "height");
        byte[] frame = new byte[width * height * 2];
        int grey = 4 + inputs * 8 % 28;
        short rgb565 = (short) (grey << 11 | grey * 2 << 5 | grey);
        for (int i = 0; i < frame.length; i += 2) {
            frame[i] = (byte) rgb565;
            frame[i + 1] = (byte) (rgb565 >> 8);
        }
        ReflectionHelpers.callInstanceMethod(decoder, "DataCallBack",
                ClassParameter.from(byte[].class, frame), ClassParameter.from(int.class, frame.length));
        return true;
    }
}
