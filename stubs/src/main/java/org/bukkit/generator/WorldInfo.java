// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
