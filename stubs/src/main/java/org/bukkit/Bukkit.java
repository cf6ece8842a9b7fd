// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit;

import java.util.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static delegates to the one running {@link Server}. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    /** Set by the launcher when a server boots (a later boot replaces it). */
    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }
    public static boolean isPrimaryThread() { return server != null && server.isPrimaryThread(); }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static double[] getTPS() { return server.getTPS(); }
}
