/*
 * Wraps an already built player array in a player_delta_batch message stamped with the current
 * wall-clock time in milliseconds.
 */
package com.zallara.watchmap.websocket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class DeltaUpdateCompressor {
    public JsonObject playerBatch(JsonArray players) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "player_delta_batch");
        message.addProperty("timestamp", System.currentTimeMillis());
        message.add("players", players);
        return message;
    }
}
