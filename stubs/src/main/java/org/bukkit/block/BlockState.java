// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.block;

import org.bukkit.Material;

/** A block with a type that may differ from the world's (e.g. a block a tree is about to place). */
public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
}
