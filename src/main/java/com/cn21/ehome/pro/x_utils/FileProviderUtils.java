/*
 * Turns a File into a Uri that other apps can open: a content URI through FileProvider on Android
 * 7.0 and later, where file URIs may not be shared, and a file URI before that.
 */
package com.cn21.ehome.pro.x_utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderUtils {

    /**
     * 兼容android 7.0及以上版本，返回Uri
     * @return
     */
    public static Uri getFileUri(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = getFileProviderUri(context, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    private static Uri getFileProviderUri(Context context, File file) {
        // The authority must match a FileProvider declared in the manifest whose paths cover the
        // file.
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", file);
        return uri;
    }
}
