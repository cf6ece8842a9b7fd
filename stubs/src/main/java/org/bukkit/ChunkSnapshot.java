// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit;

import java.util.Map;
import org.bukkit.block.Biome;

/** Block data of one chunk at capture time; coordinates are local (0..15). */
public class ChunkSnapshot {
    private final World world;
    private final int baseX, baseZ;
    private final Map<Integer, Material> changes;

    ChunkSnapshot(World world, int chunkX, int chunkZ, Map<Integer, Material> changes) {
        this.world = world;
        this.baseX = chunkX << 4;
        this.baseZ = chunkZ << 4;
        this.changes = changes;
    }

    public int getHighestBlockYAt(int x, int z) { return world.highest(changes, baseX + x, baseZ + z); }
    public Material getBlockType(int x, int y, int z) { return world.typeIn(changes, baseX + x, y, baseZ + z); }
    public Biome getBiome(int x, int y, int z) { return world.biome(baseX + x, baseZ + z); }
}
