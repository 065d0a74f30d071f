/*
 * Scales bitmaps wider than 240 pixels down to that width, keeping the aspect ratio; narrower ones
 * are returned unchanged.
 */
package com.cn21.ehome.pro.x_utils;

import android.graphics.Bitmap;

/**
 * 图片工具
 */
public class BitmapUtil {

    private static final int MAX_WIDTH = 240;

    /**
     * 把图片按比例缩小到最大宽度, 用作缩略图
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        if (bitmap.getWidth() <= MAX_WIDTH) {
            return bitmap;
        }
        // Example: 1920×1080 gives 1080*240/1920 = 135; Math.max keeps very flat images at least 1
        // pixel high.
        int height = bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, Math.max(height, 1), true);
    }
}
