/*
 * Wraps one shared static Gson instance to turn JSON text into an object of a given class and an
 * object back into JSON.
 */
package com.cn21.ehome.pro.x_utils;

import com.google.gson.Gson;

public class JsonUtils {

    private static Gson gson = new Gson();

    /**
     * 解析单个
     *
     * @param gsonString
     * @param cls
     * @return
     */
    public static <T> T fromJson(String gsonString, Class<T> cls) {
        T t = null;
        if (gson != null) {
            t = gson.fromJson(gsonString, cls);
        }
        return t;
    }

    /**
     * 转成json
     *
     * @return
     */
    public static <T> String toJson(T t) {
        return gson.toJson(t);
    }

}
