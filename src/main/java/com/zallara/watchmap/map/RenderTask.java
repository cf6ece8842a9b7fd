/*
 * Immutable description of one tile render job: the world and tile, the zoom, whether it is a
 * surface or a Y-slice view, the sliceY value, and the PNG file to write. Its fields are public
 * and final, and the getters return the same tile coordinates.
 */
package com.zallara.watchmap.map;

import java.io.File;

public final class RenderTask {

    public enum Mode { SURFACE, Y_SLICE }

    public final String worldName;
    public final int tileX, tileZ;  // Tile-Koordinaten (nicht Chunk!)
    public final int zoom;
    public final Mode mode;
    public final int sliceY;
    public final File outFile;

    public RenderTask(String worldName, int tileX, int tileZ, int zoom,
                      Mode mode, int sliceY, File outFile) {
        this.worldName = worldName;
        this.tileX     = tileX;
        this.tileZ     = tileZ;
        this.zoom      = zoom;
        this.mode      = mode;
        this.sliceY    = sliceY;
        this.outFile   = outFile;
    }

    /** Liefert die Tile-Koordinaten. */
    public int getTileX() { return tileX; }
    public int getTileZ() { return tileZ; }
}
