package com.pritatix.sdk.util;

import com.google.gson.Gson;

/**
 * Gson parsing that answers null instead of throwing.
 */
public class JsonUtil {

    private static final JsonUtil INSTANCE = new JsonUtil();
    private final Gson gson = new Gson();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    /** The object parsed from json, or null for blank or invalid json. */
    public <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
