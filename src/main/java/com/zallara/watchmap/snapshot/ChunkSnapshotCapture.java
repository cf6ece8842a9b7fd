/*
 * Copies a chunk's block data on the server main thread and tags it with world name, chunk x/z and
 * capture time, returning an error result instead of throwing when called off the main thread or
 * when the copy fails.
 */
package com.zallara.watchmap.snapshot;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;

public final class ChunkSnapshotCapture {

    public SnapshotResult<ChunkSafeSnapshot> capture(Chunk chunk, boolean includeBiome, boolean includeBlockLight) {
        if (!Bukkit.isPrimaryThread()) return SnapshotResult.error("Chunk snapshots must be captured on the main thread");
        try {
            // The first argument true also captures the highest-block height map; the
            // ChunkSnapshot is a copy that later readers can use off the main thread.
            ChunkSnapshot snapshot = chunk.getChunkSnapshot(true, includeBiome, includeBlockLight);
            return SnapshotResult.ok(new ChunkSafeSnapshot(chunk.getWorld().getName(), chunk.getX(), chunk.getZ(), System.currentTimeMillis(), snapshot));
        } catch (Throwable t) {
            return SnapshotResult.error(t.getMessage());
        }
    }

    public record ChunkSafeSnapshot(String worldName, int chunkX, int chunkZ, long capturedAt, ChunkSnapshot snapshot) implements SafeSnapshot {}
}
