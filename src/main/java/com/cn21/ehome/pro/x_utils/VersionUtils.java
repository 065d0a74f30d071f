/*
 * Compares dotted numeric versions segment by segment, padding the shorter one with zeros.
 */
package com.cn21.ehome.pro.x_utils;

/**
 * 版本号比较工具
 */
public class VersionUtils {

    /**
     * 按点分隔的数字逐段比较, 负数表示 server 版本更新, 0 表示相同
     */
    public static int compareVersion(String local, String server) throws Exception {
        String[] localParts = local.split("\\.");
        String[] serverParts = server.split("\\.");
        for (int i = 0; i < Math.max(localParts.length, serverParts.length); i++) {
            // Segments compare as numbers, so "1.10" is newer than "1.9" and "1.2" equals "1.2.0";
            // a non-numeric segment makes parseInt throw NumberFormatException out of the method.
            int localPart = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;
            int serverPart = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
            if (localPart != serverPart) {
                return localPart < serverPart ? -1 : 1;
            }
        }
        return 0;
    }
}
