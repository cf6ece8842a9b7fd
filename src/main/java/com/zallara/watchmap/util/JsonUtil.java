package com.zallara.watchmap.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Shared Gson instance and the small JSON replies the web layer sends.
 */
public final class JsonUtil {

    /**
     * Nulls are written, so a JsonObject property set to null still shows its key.
     */
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private JsonUtil() {}

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** {"error": message}, the body of every failed API call. */
    public static String errorJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return toJson(o);
    }

    /** {"ok": true, "message": message}. */
    public static String okJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("message", message);
        return toJson(o);
    }
}
