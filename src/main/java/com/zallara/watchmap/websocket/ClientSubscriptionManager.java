/*
 * Records which world names each connection id has subscribed to, using a concurrent map of
 * concurrent sets; toJson exposes only the number of connections that hold an entry.
 */
package com.zallara.watchmap.websocket;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientSubscriptionManager {
    private final ConcurrentHashMap<String, Set<String>> worldsByConnection = new ConcurrentHashMap<>();

    public void subscribeWorld(String connectionId, String world) {
        // Null ids and null or blank worlds are dropped silently; computeIfAbsent creates the set
        // atomically on a connection's first subscription.
        if (connectionId == null || world == null || world.isBlank()) return;
        worldsByConnection.computeIfAbsent(connectionId, ignored -> ConcurrentHashMap.newKeySet()).add(world);
    }

    public void unsubscribeWorld(String connectionId, String world) {
        Set<String> worlds = worldsByConnection.get(connectionId);
        // An emptied set stays in the map, so the connection still counts in toJson until remove
        // is called.
        if (worlds != null) worlds.remove(world);
    }

    public void remove(String connectionId) {
        worldsByConnection.remove(connectionId);
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("clients", worldsByConnection.size());
        return o;
    }
}
