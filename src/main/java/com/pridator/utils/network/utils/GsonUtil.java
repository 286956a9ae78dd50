/*
 * Converts objects to and from JSON with one Gson instance that is created once and reused by
 * every call.
 */
package com.pridator.utils.network.utils;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static <T> T objectFromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static String jsonFromObject(Object obj) {
        return GSON.toJson(obj);
    }
}
