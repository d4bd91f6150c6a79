package com.pritatix.sdk.bean;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * Common answer of the account server: {"status": "...", "message": "...", "type": "...",
 * "data": "..."}. data holds JSON text that callers parse again (UserBean, MtCodeBean, a Map...).
 */
public class BaseBean {

    private String status;
    private String message;
    private String type;
    /**
     * The server sends data as a string holding JSON. An object or array sent in its place is kept
     * as its JSON text, so the callers' second parse works either way.
     */
    @JsonAdapter(RawJsonText.class)
    private String data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    /**
     * Reads any JSON value into a String: a string as it is, an object, array, number or boolean
     * as its JSON text, null as null.
     */
    static final class RawJsonText implements JsonDeserializer<String> {
        @Override
        public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonPrimitive()) {
                return json.getAsString();
            }
            return json.toString();
        }
    }
}
