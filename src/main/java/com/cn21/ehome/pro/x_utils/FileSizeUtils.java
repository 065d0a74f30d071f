/*
 * Formats a byte count as text in B, KB, MB or GB, dividing by powers of 1024 and choosing the
 * unit by which threshold the size falls below.
 */
package com.cn21.ehome.pro.x_utils;

import java.text.DecimalFormat;

public class FileSizeUtils {

    /**
     * format file size
     *
     * @param fileS 初始文件大小
     * @return
     */
    public static String format(long fileS) {
        // "#.00" always prints two decimals: 1536 gives "1.50KB" and 512 gives "512.00B"; zero
        // returns "0B" directly.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "0B";

        if (fileS == 0) {
            return fileSizeString;
        }

        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }

        return fileSizeString;
    }
}
