/*
 * Serialises an object to JSON text through a fresh default Gson.
 */
package com.pritatix.sdk.util;

import com.google.gson.Gson;

/**
 * Object to JSON.
 */
public class ObjectUtil {

    public static String toJson(Object obj) {
        return new Gson().toJson(obj);
    }
}
