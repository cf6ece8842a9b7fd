/*
 * Runs the in-game command tree for a map plugin, sending every result back to the sender as
 * coloured chat lines. Each call passes a base permission check and then a per-subcommand check,
 * and is then sent to a handler. Handlers look up plugin services such as the web server, map
 * manager, render cache, performance manager, auth and audit logger, and skip or report any that
 * are null. The cache-wiping handler pauses the renderer around the deletion. Tab completion
 * suggests subcommand names, the perf options and loaded world names.
 */
package com.zallara.watchmap.commands;

import com.zallara.watchmap.SNKAWatchMapPlugin;
import com.zallara.watchmap.map.MapManager;
import com.zallara.watchmap.map.RenderCache;
import com.zallara.watchmap.permissions.PermissionNodes;
import com.zallara.watchmap.web.WebServer;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and tab completer for the command. Its only state is the plugin reference,
 * so it holds nothing between calls.
 */
public final class WatchMapCommand implements CommandExecutor, TabCompleter {

    /**
     * The prefix ends with RESET, so its aqua colour does not carry into the message. Each message
     * then adds its own colour, such as RED for errors.
     */
    private static final String PREFIX = ChatColor.AQUA + "[SNKAWatchMap] " + ChatColor.RESET;

    /**
     * Handlers call the plugin's getters each time they run instead of caching their results, and
     * they treat null as meaning that service is not active.
     */
    private final SNKAWatchMapPlugin plugin;

    public WatchMapCommand(SNKAWatchMapPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, even for errors and unknown input, so Bukkit never prints the command's
     * usage text; every outcome is reported through sendMessage instead. The COMMAND node gates
     * everything, including the help list, before any subcommand-specific node is checked.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission(PermissionNodes.COMMAND)) {
            sender.sendMessage(PREFIX + ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes subcommand names case-insensitive. The arrow-form switch has no
        // fall-through, so a case either returns early after a failed check or falls through to
        // the single return true at the end.
        switch (args[0].toLowerCase()) {
            case "web", "url" -> {
                WebServer ws = plugin.getWebServer();
                // A null web server and a stopped one give the same message.
                if (ws == null || !ws.isRunning()) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Web server is not running.");
                } else {
                    sender.sendMessage(PREFIX + "Dashboard: " + ChatColor.GREEN + ws.getDashboardUrl());
                }
            }
            case "setup" -> {
                if (!sender.hasPermission(PermissionNodes.ADMIN)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                // A null token means no setup token is currently active. Only then does the
                // fallback explanation appear.
                String token = plugin.getAuthService().getSetupToken();
                if (token != null) {
                    sender.sendMessage(PREFIX + "Setup token: " + ChatColor.YELLOW + token);
                } else {
                    sender.sendMessage(PREFIX + "No active setup token. An OWNER account already exists, or setup is disabled.");
                }
            }
            case "reload" -> {
                if (!sender.hasPermission(PermissionNodes.RELOAD)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                // The audit entry is written after the reload and only when an audit logger
                // exists. A missing logger is skipped without any message.
                plugin.reloadPluginConfig();
                sender.sendMessage(PREFIX + ChatColor.GREEN + "Configuration reloaded.");
                if (plugin.getAuditLogger() != null) {
                    plugin.getAuditLogger().configReloaded(sender.getName());
                }
            }
            case "render" -> {
                if (!sender.hasPermission(PermissionNodes.RENDER)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                // The world is chosen in this order: the explicit argument, then the player's
                // current world, then the literal "world" for non-player senders. For example, the
                // console running "/swm render" targets "world", while a player standing in
                // "world_nether" with no argument targets "world_nether".
                String worldName = args.length > 1 ? args[1] :
                        (sender instanceof Player p ? p.getWorld().getName() : "world");
                World world = plugin.getServer().getWorld(worldName);
                if (world == null) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "World not found: " + worldName);
                    return true;
                }
                MapManager mm = plugin.getMapManager();
                if (mm == null) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Map manager is not active.");
                    return true;
                }
                int queued = 0;
                // Only chunks loaded at this moment are marked; unloaded chunks are never queued.
                // The cap is checked after each mark, so a cap of 100 with 250 loaded chunks marks
                // exactly 100. A cap of 0 or less still marks one chunk before the break.
                for (org.bukkit.Chunk chunk : world.getLoadedChunks()) {
                    mm.markDirty(world.getName(), chunk.getX(), chunk.getZ());
                    queued++;
                    if (queued >= plugin.getConfigManager().get().maxRenderQueueSize) break;
                }
                // The count is the number of markDirty calls made, not a number of chunks the
                // manager confirmed it accepted, which is why the message says "up to".
                sender.sendMessage(PREFIX + ChatColor.GREEN + "Render queued for up to " + queued +
                        " loaded chunks in " + worldName + ".");
            }
            case "renderchunk" -> {
                if (!sender.hasPermission(PermissionNodes.RENDER)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                // The pattern binding rejects the console and other non-player senders, because
                // the target chunk comes from the player's own location.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(PREFIX + "Must be a player.");
                    return true;
                }
                MapManager mm = plugin.getMapManager();
                if (mm == null) { sender.sendMessage(PREFIX + ChatColor.RED + "Map manager not active."); return true; }
                // These are chunk coordinates, taken from the chunk holding the player's location,
                // not block coordinates.
                int cx = player.getLocation().getChunk().getX();
                int cz = player.getLocation().getChunk().getZ();
                mm.markDirty(player.getWorld().getName(), cx, cz);
                sender.sendMessage(PREFIX + ChatColor.GREEN + "Chunk " + cx + "," + cz + " queued for render.");
            }
            case "pause" -> {
                if (!sender.hasPermission(PermissionNodes.RENDER)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                MapManager mm = plugin.getMapManager();
                // When the map manager is null, pause sends no message at all. The same holds for
                // resume below.
                if (mm != null) {
                    mm.pause();
                    sender.sendMessage(PREFIX + ChatColor.YELLOW + "Renderer paused.");
                }
            }
            case "resume" -> {
                if (!sender.hasPermission(PermissionNodes.RENDER)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                MapManager mm = plugin.getMapManager();
                if (mm != null) {
                    mm.resume();
                    sender.sendMessage(PREFIX + ChatColor.GREEN + "Renderer resumed.");
                }
            }
            // Status needs only the base COMMAND node, unlike most other subcommands.
            case "status" -> sendStatus(sender);
            case "tiledebug" -> {
                if (!sender.hasPermission(PermissionNodes.DEBUG)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                sendTileDebug(sender);
            }
            case "rendertile" -> {
                if (!sender.hasPermission(PermissionNodes.RENDER)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                // Requiring five arguments guarantees that args[1] to args[4] exist before
                // renderSingleTile reads them by index. cleartile below uses the same guard.
                if (args.length < 5) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Usage: /swm rendertile <world> <zoom> <x> <z>");
                    return true;
                }
                renderSingleTile(sender, args);
            }
            case "cleartiles" -> {
                if (!sender.hasPermission(PermissionNodes.ADMIN)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                clearAllTiles(sender);
            }
            case "cleartile" -> {
                if (!sender.hasPermission(PermissionNodes.ADMIN)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                if (args.length < 5) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Usage: /swm cleartile <world> <zoom> <x> <z>");
                    return true;
                }
                clearSingleTile(sender, args);
            }
            case "perf", "performance" -> {
                if (!sender.hasPermission(PermissionNodes.DEBUG)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                // "reset" clears timings, and its confirmation is sent even when the performance
                // manager is null. "debug" turns on verbose output. Any other second word, or
                // none, gives the normal report.
                if (args.length > 1 && args[1].equalsIgnoreCase("reset")) {
                    if (plugin.getPerformanceManager() != null) plugin.getPerformanceManager().resetTimings();
                    sender.sendMessage(PREFIX + ChatColor.GREEN + "Performance timings reset.");
                } else {
                    sendPerformance(sender, args.length > 1 && args[1].equalsIgnoreCase("debug"));
                }
            }
            case "debug" -> {
                if (!sender.hasPermission(PermissionNodes.DEBUG)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                sendDebug(sender);
            }
            case "token" -> {
                if (!sender.hasPermission(PermissionNodes.ADMIN)) {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No permission.");
                    return true;
                }
                // Reads the same token as "setup" but uses different wording, and reports a
                // missing token as an error.
                String token = plugin.getAuthService().getSetupToken();
                if (token != null) {
                    sender.sendMessage(PREFIX + "One-time setup token: " + ChatColor.YELLOW + token);
                } else {
                    sender.sendMessage(PREFIX + ChatColor.RED + "No active setup token.");
                }
            }
            // Unknown words, including valid names typed without their required permission nodes,
            // never reach this branch. Those are matched by their case first.
            default -> sender.sendMessage(PREFIX + ChatColor.RED + "Unknown subcommand. Use /swm for help.");
        }

        return true;
    }

    /**
     * The help list omits the aliases "url" and "performance" and the "token" subcommand, although
     * onCommand accepts all three.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "=== SNKAWatchMap Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/swm perf" + ChatColor.GRAY + " — Show performance metrics");
        sender.sendMessage(ChatColor.YELLOW + "/swm web" + ChatColor.GRAY + " — Show dashboard URL");
        sender.sendMessage(ChatColor.YELLOW + "/swm setup" + ChatColor.GRAY + " — Show first-run setup token");
        sender.sendMessage(ChatColor.YELLOW + "/swm reload" + ChatColor.GRAY + " — Reload config");
        sender.sendMessage(ChatColor.YELLOW + "/swm render [world]" + ChatColor.GRAY + " — Queue world render");
        sender.sendMessage(ChatColor.YELLOW + "/swm renderchunk" + ChatColor.GRAY + " — Render current chunk");
        sender.sendMessage(ChatColor.YELLOW + "/swm rendertile <world> <zoom> <x> <z>" + ChatColor.GRAY + " — Force-render one tile");
        sender.sendMessage(ChatColor.YELLOW + "/swm pause" + ChatColor.GRAY + " — Pause renderer");
        sender.sendMessage(ChatColor.YELLOW + "/swm resume" + ChatColor.GRAY + " — Resume renderer");
        sender.sendMessage(ChatColor.YELLOW + "/swm status" + ChatColor.GRAY + " — Show plugin status");
        sender.sendMessage(ChatColor.YELLOW + "/swm tiledebug" + ChatColor.GRAY + " — Show tile render diagnostics");
        sender.sendMessage(ChatColor.YELLOW + "/swm cleartiles" + ChatColor.GRAY + " — Delete all cached tiles");
        sender.sendMessage(ChatColor.YELLOW + "/swm cleartile <world> <zoom> <x> <z>" + ChatColor.GRAY + " — Delete one cached tile");
        sender.sendMessage(ChatColor.YELLOW + "/swm debug" + ChatColor.GRAY + " — Show diagnostics");
    }

    /**
     * Shows the queue, renderer state and TPS only when the map manager exists. TPS is formatted
     * to one decimal place here, but to two in the tile and performance reports.
     */
    private void sendStatus(CommandSender sender) {
        WebServer ws = plugin.getWebServer();
        MapManager mm = plugin.getMapManager();
        sender.sendMessage(ChatColor.AQUA + "=== SNKAWatchMap Status ===");
        sender.sendMessage(ChatColor.GRAY + "Web server: " +
                (ws != null && ws.isRunning() ? ChatColor.GREEN + "Running" : ChatColor.RED + "Stopped"));
        if (ws != null && ws.isRunning()) {
            sender.sendMessage(ChatColor.GRAY + "Dashboard: " + ChatColor.WHITE + ws.getDashboardUrl());
        }
        if (mm != null) {
            sender.sendMessage(ChatColor.GRAY + "Render queue: " + ChatColor.WHITE + mm.getQueueSize() +
                    ChatColor.GRAY + "  In-flight: " + ChatColor.WHITE + mm.getJobsInFlight());
            sender.sendMessage(ChatColor.GRAY + "Renderer: " + (mm.isPaused() ? ChatColor.YELLOW + "Paused" : ChatColor.GREEN + "Active"));
            sender.sendMessage(ChatColor.GRAY + "TPS: " + ChatColor.WHITE + String.format("%.1f", mm.getLastTps()));
        }
        sender.sendMessage(ChatColor.GRAY + "Online players: " + ChatColor.WHITE +
                plugin.getServer().getOnlinePlayers().size());
    }

    /**
     * Returns right after the header when the map manager is null, so the cache, config and memory
     * lines are skipped as well.
     */
    private void sendTileDebug(CommandSender sender) {
        MapManager mm = plugin.getMapManager();
        RenderCache rc = plugin.getRenderCache();
        sender.sendMessage(ChatColor.AQUA + "=== Tile Debug ===");

        if (mm == null) { sender.sendMessage(ChatColor.RED + "MapManager not active."); return; }

        sender.sendMessage(ChatColor.GRAY + "Renderer paused:    " + ChatColor.WHITE + mm.isPaused());
        sender.sendMessage(ChatColor.GRAY + "Dirty queue size:   " + ChatColor.WHITE + mm.getQueueSize());
        sender.sendMessage(ChatColor.GRAY + "Jobs in-flight:     " + ChatColor.WHITE + mm.getJobsInFlight());
        sender.sendMessage(ChatColor.GRAY + "Total rendered:     " + ChatColor.WHITE + mm.getTotalRendered());
        sender.sendMessage(ChatColor.GRAY + "Dropped requests:   " + ChatColor.WHITE + mm.getDroppedRenderRequests());
        sender.sendMessage(ChatColor.GRAY + "Last TPS:           " + ChatColor.WHITE + String.format("%.2f", mm.getLastTps()));
        sender.sendMessage(ChatColor.GRAY + "Auto-render ok:     " + ChatColor.WHITE + mm.canAutoRenderFromWeb());
        // The load-shedder state and MSPT appear only when a performance manager exists. The state
        // is printed by its enum name.
        if (plugin.getPerformanceManager() != null) {
            com.zallara.watchmap.performance.PerformanceManager pm = plugin.getPerformanceManager();
            sender.sendMessage(ChatColor.GRAY + "Load-shedder:       " + ChatColor.WHITE + pm.loadShedder().state().name());
            sender.sendMessage(ChatColor.GRAY + "MSPT:               " + ChatColor.WHITE + String.format("%.2f", pm.mspt()));
        }

        if (rc != null) {
            java.io.File tilesRoot = rc.getTilesRoot();
            // Walks the whole tile tree on the thread handling the command, so the time it takes
            // grows with the number of cached tiles.
            long fileCount = countFiles(tilesRoot);
            sender.sendMessage(ChatColor.GRAY + "Tiles on disk:      " + ChatColor.WHITE + fileCount);
            sender.sendMessage(ChatColor.GRAY + "Tile cache path:    " + ChatColor.WHITE + tilesRoot.getAbsolutePath());
        }

        // Config values relevant to tile debugging
        com.zallara.watchmap.config.PluginConfig cfg = plugin.getConfigManager().get();
        sender.sendMessage(ChatColor.GRAY + "auto-render-tiles:  " + ChatColor.WHITE + cfg.autoRenderMissingTiles);
        sender.sendMessage(ChatColor.GRAY + "min-auto-render-tps:" + ChatColor.WHITE + cfg.minTileAutoRenderTps);
        sender.sendMessage(ChatColor.GRAY + "low-mem-pause-mb:   " + ChatColor.WHITE + cfg.lowMemoryPauseRenderMb);
        Runtime rt = Runtime.getRuntime();
        // Headroom is the heap maximum minus the heap in use, where use is total minus free,
        // truncated to whole megabytes. For example, max 4096 MB, total 2048 MB and free 512 MB
        // give 1536 MB in use and 2560 MB reported.
        long freeMb = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1024 / 1024;
        sender.sendMessage(ChatColor.GRAY + "Free JVM mem (MB):  " + ChatColor.WHITE + freeMb);
    }

    /**
     * Parses all three numbers inside one try, so any non-integer among zoom, x and z aborts with
     * a single error before the world is looked up.
     */
    private void renderSingleTile(CommandSender sender, String[] args) {
        String worldName = args[1];
        int zoom, tx, tz;
        try {
            zoom = Integer.parseInt(args[2]);
            tx   = Integer.parseInt(args[3]);
            tz   = Integer.parseInt(args[4]);
        } catch (NumberFormatException e) {
            sender.sendMessage(PREFIX + ChatColor.RED + "zoom, x, z must be integers.");
            return;
        }
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "World not found: " + worldName);
            return;
        }
        MapManager mm = plugin.getMapManager();
        if (mm == null) { sender.sendMessage(PREFIX + ChatColor.RED + "MapManager not active."); return; }

        // The elapsed time covers only the submitRenderJob call, not the render itself.
        long start = System.currentTimeMillis();
        sender.sendMessage(PREFIX + "Submitting render for " + worldName + " zoom=" + zoom + " tx=" + tx + " tz=" + tz + "…");
        // A false return is reported as a dropped job. The check-file path in the success message
        // is built here from the arguments, not asked from the render cache.
        boolean queued = mm.submitRenderJob(worldName, tx, tz, true);
        long elapsed = System.currentTimeMillis() - start;
        if (queued) {
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Render job submitted (" + elapsed + "ms). Check tile file at: tiles/" +
                    worldName + "/" + zoom + "/" + tx + "_" + tz + ".png");
        } else {
            sender.sendMessage(PREFIX + ChatColor.RED + "Job was dropped (TPS too low, renderer paused, or queue full). Run /swm tiledebug for details.");
        }
    }

    /**
     * Pauses the renderer while the files are removed and the dirty queue is emptied. The finally
     * block calls resume even if deletion throws, whatever state the renderer was in before the
     * command.
     */
    private void clearAllTiles(CommandSender sender) {
        MapManager mm = plugin.getMapManager();
        RenderCache rc = plugin.getRenderCache();
        if (rc == null) { sender.sendMessage(PREFIX + ChatColor.RED + "RenderCache not available."); return; }

        if (mm != null) mm.pause();
        try {
            java.io.File tilesRoot = rc.getTilesRoot();
            // Passing false keeps the tiles root directory itself. Only its contents are removed,
            // and the count covers deleted files only.
            long deleted = deleteDir(tilesRoot, false);
            if (mm != null) {
                // The dirty queue is cleared after the files are gone, while the renderer is still
                // paused.
                mm.getDirtyQueue().clear();
            }
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Deleted " + deleted + " tile file(s). Cache cleared.");
            if (plugin.getAuditLogger() != null) plugin.getAuditLogger().log(sender.getName(), "TILES_CLEARED", "all");
        } finally {
            if (mm != null) mm.resume();
        }
    }

    private void clearSingleTile(CommandSender sender, String[] args) {
        RenderCache rc = plugin.getRenderCache();
        if (rc == null) { sender.sendMessage(PREFIX + ChatColor.RED + "RenderCache not available."); return; }

        String worldName = args[1];
        int zoom, tx, tz;
        try {
            zoom = Integer.parseInt(args[2]);
            tx   = Integer.parseInt(args[3]);
            tz   = Integer.parseInt(args[4]);
        } catch (NumberFormatException e) {
            sender.sendMessage(PREFIX + ChatColor.RED + "zoom, x, z must be integers.");
            return;
        }
        // Three outcomes are reported: the file was deleted, the file did not exist, or the file
        // existed but delete returned false. The second exists() check separates the last two.
        java.io.File f = rc.getTileFile(worldName, zoom, tx, tz);
        if (f.exists() && f.delete()) {
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Deleted " + f.getName());
        } else if (!f.exists()) {
            sender.sendMessage(PREFIX + ChatColor.YELLOW + "Tile file did not exist: " + f.getAbsolutePath());
        } else {
            sender.sendMessage(PREFIX + ChatColor.RED + "Could not delete: " + f.getAbsolutePath());
        }
    }

    /** Recursively counts files (not directories) under a directory. */
    private static long countFiles(java.io.File dir) {
        // A null or missing path gives 0. listFiles returns null for a plain file or on an I/O
        // error, so a plain file passed in counts as 0, not 1.
        if (dir == null || !dir.exists()) return 0;
        java.io.File[] files = dir.listFiles();
        if (files == null) return 0;
        long count = 0;
        for (java.io.File f : files) {
            if (f.isDirectory()) count += countFiles(f);
            else count++;
        }
        return count;
    }

    /**
     * Deletes depth-first. Each subdirectory is emptied by a recursive call with deleteSelf true
     * and then removed. The return value counts deleted files, never directories; for example, a
     * root holding a/1.png and a/2.png returns 2 and leaves the root in place.
     */
    private static long deleteDir(java.io.File dir, boolean deleteSelf) {
        if (dir == null || !dir.exists()) return 0;
        long deleted = 0;
        java.io.File[] files = dir.listFiles();
        if (files != null) {
            for (java.io.File f : files) {
                if (f.isDirectory()) deleted += deleteDir(f, true);
                else if (f.delete()) deleted++;
            }
        }
        // The result of delete is ignored. A directory whose files could not all be deleted stays
        // non-empty and is left behind.
        if (deleteSelf) dir.delete();
        return deleted;
    }

    private void sendDebug(CommandSender sender) {
        Runtime rt = Runtime.getRuntime();
        // Memory is shown as used over the currently committed heap (totalMemory), not over
        // maxMemory as in the tile report.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
        sender.sendMessage(ChatColor.AQUA + "=== Debug Info ===");
        sender.sendMessage(ChatColor.GRAY + "Memory: " + ChatColor.WHITE + usedMb + "MB / " +
                rt.totalMemory() / 1024 / 1024 + "MB");
        // activeCount is an estimate of live threads in the current thread group.
        sender.sendMessage(ChatColor.GRAY + "Threads: " + ChatColor.WHITE + Thread.activeCount());
        sender.sendMessage(ChatColor.GRAY + "Java: " + ChatColor.WHITE + System.getProperty("java.version"));
        MapManager mm = plugin.getMapManager();
        if (mm != null) {
            sender.sendMessage(ChatColor.GRAY + "Total tiles rendered: " + ChatColor.WHITE + mm.getTotalRendered());
        }
    }

    /**
     * Each section prints only when its component exists, so a partially started plugin still gets
     * a report. The verbose flag adds only the dashboard endpoint path.
     */
    private void sendPerformance(CommandSender sender, boolean verbose) {
        com.zallara.watchmap.performance.PerformanceManager perf = plugin.getPerformanceManager();
        MapManager mm = plugin.getMapManager();
        sender.sendMessage(ChatColor.AQUA + "=== SNKAWatchMap Performance ===");
        if (perf != null) {
            sender.sendMessage(ChatColor.GRAY + "TPS/MSPT: " + ChatColor.WHITE
                    + String.format("%.2f", perf.tps()) + " TPS, " + String.format("%.2f", perf.mspt()) + " MSPT");
            sender.sendMessage(ChatColor.GRAY + "Load shedding: " + ChatColor.WHITE + perf.loadShedder().state().name());
        }
        if (mm != null) {
            sender.sendMessage(ChatColor.GRAY + "Render queue: " + ChatColor.WHITE + mm.getQueueSize()
                    + ChatColor.GRAY + "  In-flight: " + ChatColor.WHITE + mm.getJobsInFlight()
                    + ChatColor.GRAY + "  Dropped: " + ChatColor.WHITE + mm.getDroppedRenderRequests());
            sender.sendMessage(ChatColor.GRAY + "Tiles rendered: " + ChatColor.WHITE + mm.getTotalRendered());
        }
        if (plugin.getWebSocketHub() != null) {
            // Reads the "clients" and "pendingPlayerUpdates" fields from the hub's stats object as
            // integers.
            com.google.gson.JsonObject ws = plugin.getWebSocketHub().getStatsJson();
            sender.sendMessage(ChatColor.GRAY + "WebSocket clients: " + ChatColor.WHITE + ws.get("clients").getAsInt()
                    + ChatColor.GRAY + "  Pending deltas: " + ChatColor.WHITE + ws.get("pendingPlayerUpdates").getAsInt());
        }
        if (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().getAsyncWriter() != null) {
            // The DB line needs both the database manager and its async writer to be non-null.
            com.zallara.watchmap.storage.AsyncDatabaseWriter writer = plugin.getDatabaseManager().getAsyncWriter();
            sender.sendMessage(ChatColor.GRAY + "DB queue: " + ChatColor.WHITE + writer.getQueueSize()
                    + ChatColor.GRAY + "  Writes: " + ChatColor.WHITE + writer.getExecutedWrites()
                    + ChatColor.GRAY + "  Dropped: " + ChatColor.WHITE + writer.getDroppedWrites());
        }
        if (verbose) {
            sender.sendMessage(ChatColor.GRAY + "Dashboard JSON: " + ChatColor.WHITE + "/api/performance");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // On the first word, all subcommand names are returned unfiltered by what has been typed.
        // The aliases "url" and "performance" are not offered.
        if (args.length == 1) {
            return Arrays.asList("web", "setup", "reload", "render", "renderchunk", "rendertile",
                    "pause", "resume", "status", "tiledebug", "cleartiles", "cleartile", "perf", "debug", "token");
        }
        // Only the exact "perf" spelling, matched ignoring case, gets second-word suggestions.
        // "performance" falls through to the empty list.
        if (args.length == 2 && args[0].equalsIgnoreCase("perf")) {
            return Arrays.asList("reset", "debug");
        }
        String sub = args[0].toLowerCase();
        if (args.length == 2 && (sub.equals("render") || sub.equals("rendertile") ||
                sub.equals("cleartiles") || sub.equals("cleartile"))) {
            // World names are filtered by a case-sensitive prefix match on the partly typed second
            // word. For example, "wor" matches "world" and "world_nether" but not "World".
            return plugin.getServer().getWorlds().stream()
                    .map(org.bukkit.generator.WorldInfo::getName)
                    .filter(n -> n.startsWith(args[1])).toList();
        }
        // An empty list means no suggestions are offered for later words or other subcommands.
        return List.of();
    }
}
