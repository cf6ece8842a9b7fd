// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.generator.WorldInfo;

/**
 * A world generated from its seed as plain terrain (smooth hills around sea level, a few biomes),
 * with block changes kept per chunk over the generated terrain.
 */
public class World implements WorldInfo {
    /**
     * Lacks CUSTOM, which Bukkit's World.Environment also has.
     */
    public enum Environment { NORMAL, NETHER, THE_END }

    /**
     * Fixed for every world here, whereas Bukkit gives these per world through getMinHeight,
     * getMaxHeight and getSeaLevel rather than as constants.
     */
    public static final int MIN_Y = -64, MAX_Y = 319, SEA_LEVEL = 62;

    private final String name;
    private final Environment environment;
    private final long seed;
    private final double[] phase = new double[6];
    private final Location spawn;
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    /**
     * Chunks are never removed once loaded, unlike a real server, which unloads chunks that
     * nothing keeps loaded.
     */
    private final Map<Long, Chunk> loaded = new ConcurrentHashMap<>();
    private final Map<Long, Map<Integer, Material>> changes = new ConcurrentHashMap<>();
    private volatile long time = 1000;

    public World(String name, Environment environment, long seed) {
        this.name = name;
        this.environment = environment;
        this.seed = seed;
        Random r = new Random(seed);
        for (int i = 0; i < phase.length; i++) phase[i] = r.nextDouble() * Math.PI * 2;
        spawn = new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
    }

    @Override public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public long getSeed() { return seed; }
    public long getTime() { return time; }
    public Location getSpawnLocation() { return spawn; }
    public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }
    public boolean isChunkGenerated(int x, int z) { return generated.contains(key(x, z)); }
    public boolean isChunkLoaded(int x, int z) { return loaded.containsKey(key(x, z)); }

    /** Generates (if needed) and loads the chunk. */
    public Chunk getChunkAt(int x, int z) {
        generated.add(key(x, z));
        return loaded.computeIfAbsent(key(x, z), k -> new Chunk(this, x, z));
    }

    public boolean loadChunk(int x, int z, boolean generate) {
        if (!generate && !isChunkGenerated(x, z)) return false;
        getChunkAt(x, z);
        return true;
    }

    /** Completes at once; with null when the chunk was never generated and generate is false. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        return CompletableFuture.completedFuture(loadChunk(x, z, generate) ? getChunkAt(x, z) : null);
    }

    /** Y of the highest non-air block in the column. */
    public int getHighestBlockYAt(int x, int z) { return highest(changes.get(key(x >> 4, z >> 4)), x, z); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Current block type (generated terrain plus changes). */
    public Material getType(int x, int y, int z) { return typeIn(changes.get(key(x >> 4, z >> 4)), x, y, z); }

    /** Changes a block; its chunk is generated and loaded. */
    public void setType(int x, int y, int z, Material type) {
        if (y < MIN_Y || y > MAX_Y) return;
        getChunkAt(x >> 4, z >> 4);
        changes.computeIfAbsent(key(x >> 4, z >> 4), k -> new ConcurrentHashMap<>()).put(local(x, y, z), type);
    }

    // ---- server side -------------------------------------------------------------------------

    void tick() { time = (time + 1) % 24000; }

    ChunkSnapshot snapshot(int cx, int cz) {
        return new ChunkSnapshot(this, cx, cz, new HashMap<>(changes.getOrDefault(key(cx, cz), Map.of())));
    }

    Material typeIn(Map<Integer, Material> chunkChanges, int x, int y, int z) {
        Material m = chunkChanges == null ? null : chunkChanges.get(local(x, y, z));
        return m != null ? m : generatedType(x, y, z);
    }

    int highest(Map<Integer, Material> chunkChanges, int x, int z) {
        int top = Math.max(height(x, z), SEA_LEVEL);
        if (chunkChanges != null) {
            int column = ((x & 15) << 4) | (z & 15);
            for (Map.Entry<Integer, Material> e : chunkChanges.entrySet()) {
                if ((e.getKey() & 255) == column && !e.getValue().isAir()) top = Math.max(top, (e.getKey() >> 8) + MIN_Y);
            }
        }
        while (top > MIN_Y && typeIn(chunkChanges, x, top, z).isAir()) top--;
        return top;
    }

    /** Surface height: a few seed-phased waves, roughly 48..80. */
    int height(int x, int z) {
        double h = 64 + 6 * Math.sin(x * 0.019 + phase[0]) + 5 * Math.cos(z * 0.023 + phase[1])
                + 3 * Math.sin((x + z) * 0.041 + phase[2]) + 2 * Math.cos((x - z) * 0.067 + phase[3]);
        return (int) Math.round(h);
    }

    Biome biome(int x, int z) {
        int h = height(x, z);
        if (h < SEA_LEVEL - 2) return Biome.OCEAN;
        if (h <= SEA_LEVEL + 1) return Biome.BEACH;
        double m = Math.sin(x * 0.013 + phase[4]) + Math.cos(z * 0.011 + phase[5]);
        return m > 0.8 ? Biome.FOREST : m < -0.8 ? Biome.DESERT : Biome.PLAINS;
    }

    private Material generatedType(int x, int y, int z) {
        if (y < MIN_Y || y > MAX_Y) return Material.AIR;
        if (y == MIN_Y) return Material.BEDROCK;
        int h = height(x, z);
        if (y > h) return y <= SEA_LEVEL ? Material.WATER : Material.AIR;
        if (y <= h - 4) return y < 0 ? Material.DEEPSLATE : Material.STONE;
        Biome b = biome(x, z);
        boolean sandy = h <= SEA_LEVEL + 1 || b == Biome.DESERT;
        if (y < h) return sandy ? Material.SAND : Material.DIRT;
        return sandy ? Material.SAND : Material.GRASS_BLOCK;
    }

    private static long key(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    private static int local(int x, int y, int z) { return ((y - MIN_Y) << 8) | ((x & 15) << 4) | (z & 15); }
}
