/*
 * Checks that Glide, asked for a byte[] from a Bitmap, runs the load through its registered
 * transcoder and produces JPEG data that decodes back to an image of the same width. The request
 * completes off the test thread, so the test keeps idling the Robolectric main looper until the
 * future reports done.
 */
package com.bumptech.glide.load.resource.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TranscoderRegistryTest {

    @Test
    public void bitmapIsTranscodedToJpegBytesThroughGlidesRegistry() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FutureTarget<byte[]> target = Glide.with(RuntimeEnvironment.getApplication())
                .as(byte[].class).load(bitmap).submit();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s and idles the paused main looper on each pass, so that work Glide
        // posts to the main thread runs; without the idle call the target may never become done.
        while (!target.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The one-second timeout makes a load that never finished fail with a TimeoutException
        // instead of blocking the test.
        byte[] bytes = target.get(1, TimeUnit.SECONDS);
        assertTrue(bytes.length > 2);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so these two checks prove the output format
        // and not just that some bytes came back.
        assertEquals((byte) 0xff, bytes[0]);
        assertEquals((byte) 0xd8, bytes[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(decoded);
        assertEquals(8, decoded.getWidth());
    }
}
