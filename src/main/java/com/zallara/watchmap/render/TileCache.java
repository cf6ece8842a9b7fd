/*
 * Holds one memory-usage figure in a volatile field, so readers on other threads see the latest
 * value. Negative inputs are stored as zero.
 */
package com.zallara.watchmap.render;

public final class TileCache {
    private volatile long memoryBytes;

    public void setMemoryBytes(long memoryBytes) {
        this.memoryBytes = Math.max(0L, memoryBytes);
    }

    public long memoryBytes() {
        return memoryBytes;
    }
}
