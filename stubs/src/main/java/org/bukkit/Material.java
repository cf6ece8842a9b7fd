// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit;

/** Terrain blocks, a few other blocks and a few items. */
public enum Material {
    AIR, CAVE_AIR, BEDROCK, STONE, DEEPSLATE, DIRT, GRASS_BLOCK, SAND, SANDSTONE, GRAVEL, WATER, LAVA,
    OAK_LOG, OAK_LEAVES, OAK_PLANKS, COBBLESTONE, GLASS, TNT, CHEST, COAL_ORE, IRON_ORE, DIAMOND_ORE,
    DIAMOND_SWORD, DIAMOND_PICKAXE, DIAMOND_HELMET, DIAMOND_CHESTPLATE, IRON_CHESTPLATE, IRON_LEGGINGS,
    LEATHER_BOOTS, LEATHER_LEGGINGS, LEATHER_CHESTPLATE, BREAD, TORCH, SHIELD;

    public boolean isAir() { return this == AIR || this == CAVE_AIR; }
}
