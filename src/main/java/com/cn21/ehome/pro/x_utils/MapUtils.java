/*
 * Returns the first key in the map's iteration order, or null for an empty map.
 */
package com.cn21.ehome.pro.x_utils;

import java.util.Map;

/**
 * Map 工具
 */
public class MapUtils {

    public static String getFirstKey(Map<String, Object> map) {
        for (String key : map.keySet()) {
            return key;
        }
        return null;
    }
}
