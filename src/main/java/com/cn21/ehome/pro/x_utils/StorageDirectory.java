/*
 * Resolves paths relative to the external storage root, whose stored path ends with a separator so
 * callers pass names without a leading one.
 */
package com.cn21.ehome.pro.x_utils;

import android.os.Environment;

import java.io.File;

/**
 * <pre>
 *
 * 类描述：手机存储目录类
 *
 * </pre>
 */
public class StorageDirectory {

    private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;  // 目录的路径

    public boolean fileExists(String path) {
        File file = new File(rootPath + path);
        return file.exists();
    }

    public File createDirectory(String name) {
        File file = new File(rootPath + name + File.separator);
        // Prints whether mkdirs created anything, which is false when the directory already
        // exists, and returns the File either way.
        System.out.println(file.mkdirs());      // 递归创建文件夹
        return file;
    }

    public String getRootPath() {
        return rootPath;
    }

}
