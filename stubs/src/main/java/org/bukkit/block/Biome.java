// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.block;

public enum Biome { PLAINS, FOREST, DESERT, BEACH, OCEAN }
