// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit;

/** A 16x16 column of a world; the blocks live in the World. */
public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }

    /** A copy taken now: later block changes don't show in it. */
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        return world.snapshot(x, z);
    }
}
