package com.zallara.watchmap.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe dirty chunk queue with debouncing.
 * Marks chunks dirty when block changes occur and debounces re-renders.
 */
public final class DirtyChunkQueue {

    /**
     * Key: world:chunkX,chunkZ -> first dirty timestamp
     */
    private final ConcurrentHashMap<String, Long> dirtyTimestamps = new ConcurrentHashMap<>();
    private final long debounceMs;

    public DirtyChunkQueue(long debounceMs) {
        this.debounceMs = debounceMs;
    }

    /**
     * Only the first mark sets the timestamp, so repeated changes don't push the render back. A
     * chunk that keeps changing still becomes ready debounceMs after its first mark.
     */
    public void markDirty(String world, int chunkX, int chunkZ) {
        String key = world + ":" + chunkX + "," + chunkZ;
        dirtyTimestamps.putIfAbsent(key, System.currentTimeMillis());
    }

    /**
     * Marks a tile dirty only if the dirty set is below the configured bound.
     */
    public boolean markDirty(String world, int chunkX, int chunkZ, int maxSize) {
        String key = world + ":" + chunkX + "," + chunkZ;
        // A key that is already queued returns true and doesn't count against the bound, so
        // re-marking is never reported as dropped.
        if (dirtyTimestamps.containsKey(key)) {
            return true;
        }
        // A maxSize of zero or less means no bound.
        if (maxSize > 0 && dirtyTimestamps.size() >= maxSize) {
            return false;
        }
        // Returns true only when this call inserted the key.
        return dirtyTimestamps.putIfAbsent(key, System.currentTimeMillis()) == null;
    }

    /**
     * Returns and removes chunks that have been dirty longer than the debounce delay.
     * Each entry is {chunkX, chunkZ}; the matching world name is appended to worldBuffer.
     */
    public List<int[]> pollReady(List<String> worldBuffer) {
        return pollReady(worldBuffer, Integer.MAX_VALUE);
    }

    /**
     * Returns a bounded number of debounced dirty chunks.
     */
    public List<int[]> pollReady(List<String> worldBuffer, int maxEntries) {
        long now = System.currentTimeMillis();
        List<int[]> ready = new ArrayList<>();
        Iterator<Map.Entry<String, Long>> iter = dirtyTimestamps.entrySet().iterator();

        // The scan stops once maxEntries are collected. Entries not yet visited stay queued for
        // the next poll. The map's iteration order is not by age.
        while (iter.hasNext() && ready.size() < maxEntries) {
            Map.Entry<String, Long> entry = iter.next();
            if (now - entry.getValue() >= debounceMs) {
                String key = entry.getKey();
                // The world name is everything before the first ':'. The ',' search starts there,
                // so "world:3,-2" gives world "world", x 3, z -2.
                int first = key.indexOf(':');
                int second = key.indexOf(',', first);
                String world = key.substring(0, first);
                int cx = Integer.parseInt(key.substring(first + 1, second));
                int cz = Integer.parseInt(key.substring(second + 1));
                // worldBuffer and ready grow together, so index i in one matches index i in the
                // other.
                worldBuffer.add(world);
                ready.add(new int[]{cx, cz});
                // Once removed, a later mark of the same key starts a fresh debounce window.
                iter.remove();
            }
        }
        return ready;
    }

    public int size() {
        return dirtyTimestamps.size();
    }

    public void clear() {
        dirtyTimestamps.clear();
    }
}
