// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
