/*
 * Collects dirty marks for map tiles and hands them out as render jobs only after a tile has gone
 * unmarked for the debounce period. mark merges repeated marks for the same world and x/z into one
 * DirtyTileState and moves its deadline forward each time. pollReady removes expired entries and
 * turns them into surface jobs. The ConcurrentHashMap lets marking and polling run on different
 * threads.
 */
package com.zallara.watchmap.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DirtyTileTracker {
    private final ConcurrentHashMap<String, DirtyTileState> dirty = new ConcurrentHashMap<>();
    private final long debounceMs;

    public DirtyTileTracker(long debounceMs) {
        // The debounce is clamped to at least one second, so passing 200 gives 1000.
        this.debounceMs = Math.max(1000L, debounceMs);
    }

    public void mark(String world, int x, int z, TileRenderJob.Priority priority, String reason) {
        // The key has no y or surface flag, so every mark for one column lands in the same entry.
        String key = world + ":" + x + ":" + z;
        long now = System.currentTimeMillis();
        // compute runs atomically per key, so two marks at the same moment both count toward
        // dirtyCount.
        dirty.compute(key, (ignored, state) -> {
            if (state == null) return new DirtyTileState(world, x, z, now, now + debounceMs, 1, priority, reason);
            return state.touch(now, now + debounceMs, priority, reason);
        });
    }

    public List<TileRenderJob> pollReady(int max) {
        long now = System.currentTimeMillis();
        // If max is 0 or less, capacity is still 1, but the loop breaks at once because size 0 >=
        // max.
        List<TileRenderJob> ready = new ArrayList<>(Math.max(1, max));
        for (Map.Entry<String, DirtyTileState> entry : dirty.entrySet()) {
            if (ready.size() >= max) break;
            DirtyTileState state = entry.getValue();
            // The two-argument remove succeeds only while the entry still holds this exact state.
            // If mark replaced it in the meantime, the tile stays for a later poll under its new
            // deadline.
            if (state.debounceUntil() <= now && dirty.remove(entry.getKey(), state)) {
                // Every job is a surface job at y 0, and createdAt is the poll time, not the last
                // dirty time.
                ready.add(new TileRenderJob(state.world(), state.x(), state.z(), 0, false, state.priority(), now));
            }
        }
        return ready;
    }

    public int size() {
        return dirty.size();
    }

    public record DirtyTileState(
        String world,
        int x,
        int z,
        long lastDirtyTime,
        long debounceUntil,
        int dirtyCount,
        TileRenderJob.Priority priority,
        String reason
    ) {
        DirtyTileState touch(long now, long debounceUntil, TileRenderJob.Priority newPriority, String newReason) {
            // The lower ordinal wins, so priority can only rise from LOW toward HIGH, while the
            // reason is always replaced by the newest one.
            TileRenderJob.Priority priority = newPriority.ordinal() < this.priority.ordinal() ? newPriority : this.priority;
            return new DirtyTileState(world, x, z, now, debounceUntil, dirtyCount + 1, priority, newReason);
        }
    }
}
