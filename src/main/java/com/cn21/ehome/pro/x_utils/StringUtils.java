/*
 * Static string tests in which null, blank text and the literal "null" (after trimming) all count
 * as empty, plus a null-tolerant contains and a comma join for search history.
 */
package com.cn21.ehome.pro.x_utils;

/**
 * 字符串工具: null、空白和文本 "null" 都算作空
 */
public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && str.trim().length() > 0 && !"null".equals(str.trim());
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    public static boolean contains(String str, String part) {
        return str != null && part != null && str.contains(part);
    }

    /**
     * 把新的搜索词放在最前面, 用逗号连接历史记录
     */
    public static String joinHistory(String first, String[] rest) {
        // first and rest must be non-null; "a" with ["b","c"] gives "a,b,c", and an empty rest
        // gives just "a".
        StringBuilder builder = new StringBuilder(first);
        for (String item : rest) {
            builder.append(",").append(item);
        }
        return builder.toString();
    }
}
