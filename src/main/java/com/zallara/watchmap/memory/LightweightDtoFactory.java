/*
 * Hands out a new, empty Gson JsonObject on every call.
 */
package com.zallara.watchmap.memory;

import com.google.gson.JsonObject;

public final class LightweightDtoFactory {
    public JsonObject object() { return new JsonObject(); }
}
