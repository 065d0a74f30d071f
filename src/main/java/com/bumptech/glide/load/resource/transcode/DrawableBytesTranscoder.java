/*
 * Turns a drawable into bytes by choosing a delegate transcoder from the drawable's runtime type.
 * A BitmapDrawable's bitmap is wrapped as a bitmap resource backed by the shared pool and passed
 * to the bitmap transcoder. A GifDrawable resource is cast and passed to the GIF transcoder. Any
 * other drawable yields null.
 */
package com.bumptech.glide.load.resource.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifBytesTranscoder;

    /**
     * Both delegates and the pool are injected, so the output format of this class comes entirely
     * from the transcoders that are passed in.
     */
    public DrawableBytesTranscoder(BitmapPool bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder,
            ResourceTranscoder<GifDrawable, byte[]> gifDrawableBytesTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapBytesTranscoder = bitmapBytesTranscoder;
        this.gifBytesTranscoder = gifDrawableBytesTranscoder;
    }

    // Unchecked: only called once the drawable is known to be a GifDrawable.
    private static Resource<GifDrawable> toGifResource(Resource<Drawable> resource) {
        return (Resource) resource;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // The wrapper resource is built around the drawable's own bitmap. Whatever the bitmap
            // transcoder does with that resource, such as recycling it, acts on that same bitmap.
            return this.bitmapBytesTranscoder.transcode(
                    BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), this.bitmapPool), options);
        }
        // For a drawable that is neither a BitmapDrawable nor a GifDrawable, callers receive null
        // rather than an exception and must handle it.
        return drawable instanceof GifDrawable ? this.gifBytesTranscoder.transcode(toGifResource(toTranscode), options) : null;
    }
}
