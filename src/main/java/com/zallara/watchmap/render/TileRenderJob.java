/*
 * Immutable description of a single tile render: which world and tile, whether it is underground
 * and at what y, its priority, and when it was created.
 */
package com.zallara.watchmap.render;

public record TileRenderJob(
    String world,
    int x,
    int z,
    int y,
    boolean underground,
    TileRenderJob.Priority priority,
    long createdAt
) {
    /**
     * The declaration order is the rank. Other classes compare ordinals, so HIGH (0) outranks
     * NORMAL and LOW.
     */
    public enum Priority {HIGH, NORMAL, LOW}

    public String key() {
        // Surface and underground keys differ. For example, world "w" at tile 3, 4 gives w:s:3:4
        // on the surface and w:u12:3:4 underground at y 12.
        return world + ":" + (underground ? "u" + y : "s") + ":" + x + ":" + z;
    }
}
