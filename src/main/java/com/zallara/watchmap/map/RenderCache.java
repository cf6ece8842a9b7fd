/*
 * Maps world, zoom and tile coordinates to PNG files under one root folder and remembers when
 * tiles were rendered. The path helpers create their target directories as a side effect. A
 * concurrent in-memory map records render times keyed like the surface path, and a lookup falls
 * back to the file's modification time. invalidateWorld deletes a world's folder tree and drops
 * its remembered times together.
 */
package com.zallara.watchmap.map;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * RenderCache
 * Verwaltet die Tile-Ordner-Struktur und PNG-Pfade.
 *
 * Ordner-Schema:
 *
 *   tilesRoot/
 *     <worldName>/
 *       <zoom>/
 *         <tileX>_<tileZ>.png        ← Surface-Tile
 *       underground/
 *         <y>/
 *           <tileX>_<tileZ>.png      ← Y-Slice-Tile
 */
public final class RenderCache {

    private final File tilesRoot;
    private final Logger logger;
    /**
     * Holds epoch milliseconds per surface tile, keyed world/zoom/x_z; it lives in memory only, so
     * it starts empty with each new instance.
     */
    private final ConcurrentHashMap<String, Long> tileTimestamps = new ConcurrentHashMap<>();

    public RenderCache(File dataFolder, String cacheFolder, Logger logger) {
        this.tilesRoot = new File(dataFolder, cacheFolder);
        this.logger    = logger;
        tilesRoot.mkdirs();
    }

    // ── Pfad-Helfer ───────────────────────────────────────────────────

    public File getTileFile(String world, int zoom, int tileX, int tileZ) {
        // The directory is created even for a plain existence check such as tileExists.
        File dir = new File(tilesRoot, world + "/" + zoom);
        dir.mkdirs();
        return new File(dir, tileX + "_" + tileZ + ".png");
    }

    public File getUndergroundTileFile(String world, int y, int tileX, int tileZ) {
        File dir = new File(tilesRoot, world + "/underground/" + y);
        dir.mkdirs();
        return new File(dir, tileX + "_" + tileZ + ".png");
    }

    public boolean tileExists(String world, int zoom, int tileX, int tileZ) {
        return getTileFile(world, zoom, tileX, tileZ).exists();
    }

    public void markRendered(String world, int zoom, int tileX, int tileZ) {
        String key = world + "/" + zoom + "/" + tileX + "_" + tileZ;
        tileTimestamps.put(key, System.currentTimeMillis());
    }

    public long getLastRenderTime(String world, int zoom, int tileX, int tileZ) {
        String key = world + "/" + zoom + "/" + tileX + "_" + tileZ;
        Long t = tileTimestamps.get(key);
        // A time recorded in memory wins over the disk; a tile this instance never marked reports
        // the file's modification time, or 0 when there is no file.
        if (t != null) return t;
        File f = getTileFile(world, zoom, tileX, tileZ);
        return f.exists() ? f.lastModified() : 0L;
    }

    public File getTilesRoot() { return tilesRoot; }

    /** Löscht alle Tiles einer Welt (für Cache-Invalidierung). */
    public void invalidateWorld(String world) {
        File dir = new File(tilesRoot, world);
        if (dir.exists()) {
            deleteDir(dir);
            // The trailing slash keeps a world named world from clearing the entries of
            // world_nether.
            tileTimestamps.entrySet().removeIf(e -> e.getKey().startsWith(world + "/"));
            logger.info("[RenderCache] Invalidated cache for world: " + world);
        }
    }

    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Children are deleted first because File.delete fails on a non-empty directory;
                // failed deletes are not reported.
                if (f.isDirectory()) deleteDir(f);
                else f.delete();
            }
        }
        dir.delete();
    }
}
