/*
 * Counts the tiles in a square around spawn. A radius of 10 chunks at 4 chunks per tile gives 2
 * tiles, a diameter of 5, and 25 tiles.
 */
package com.zallara.watchmap.render;

public final class RegionRenderScheduler {
    public int estimateSpawnTileCount(int radiusChunks, int chunksPerTile) {
        int radiusTiles = Math.max(0, radiusChunks) / Math.max(1, chunksPerTile);
        int diameter = radiusTiles * 2 + 1;
        return diameter * diameter;
    }
}
