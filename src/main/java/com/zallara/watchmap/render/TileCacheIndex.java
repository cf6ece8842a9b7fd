/*
 * Thread-safe set of tile keys recorded as present. Entries are only added, or cleared all at
 * once, and never removed one by one.
 */
package com.zallara.watchmap.render;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TileCacheIndex {
    private final Set<String> knownTiles = ConcurrentHashMap.newKeySet();

    public void markPresent(String key) {
        knownTiles.add(key);
    }

    public boolean isPresent(String key) {
        return knownTiles.contains(key);
    }

    public void clear() {
        knownTiles.clear();
    }
}
