/*
 * Drives the plug-in's /swm command from the console and from simulated players on the shared
 * server, checking the exact messages returned. Player output is read from the messages each
 * player received, with colour codes removed. Some commands leave effects that show up later, such
 * as audit rows written by an asynchronous writer and tiles rendered in the background, so the
 * test polls for them. Tests that change state (the config file, the render queue, the paused
 * flag, extra players) undo it in finally blocks because every test shares one server.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.watchmap.map.MapManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class WatchMapCommandTest {

    /**
     * True when any line contains the text, so assertions can ignore prefixes and surrounding
     * words.
     */
    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /** What the player has received so far, colour codes stripped. */
    private static List<String> received(TestServer t, String name) {
        // Stripping colours lets the test compare plain text such as "[SNKAWatchMap] ..." against
        // exactly what the player received.
        return t.server.getPlayerExact(name).getMessages().stream().map(ChatColor::stripColor).toList();
    }

    /** Waits until an audit row with that action, user and target, written at or after since, is stored. */
    private static void awaitAudit(TestServer t, String action, String user, String target, long since) throws Exception {
        // The flag is set inside the lambda because a captured local variable cannot be reassigned
        // there.
        AtomicBoolean found = new AtomicBoolean();
        TestServer.await(action + " in the audit log", () -> {
            // Audit rows go through an asynchronous writer, so each poll flushes it first or the
            // rows might not be stored yet.
            t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
            try {
                for (JsonElement e : JsonParser.parseString(t.request("GET", "/api/audit", t.adminToken(), null).body()).getAsJsonArray()) {
                    JsonObject row = e.getAsJsonObject();
                    // A null target must appear as JSON null; the timestamp bound skips matching
                    // rows left by earlier tests.
                    if (row.get("action").getAsString().equals(action) && row.get("username").getAsString().equals(user)
                            && (target == null ? row.get("target").isJsonNull() : target.equals(row.get("target").getAsString()))
                            && row.get("timestamp").getAsLong() >= since) found.set(true);
                }
            } catch (Exception ex) {
                // BooleanSupplier cannot throw checked exceptions, so request and parse failures
                // are wrapped.
                throw new RuntimeException(ex);
            }
            return found.get();
        });
    }

    @Test
    void helpNeedsThePermissionAndUnknownSubcommandsAreRefused() throws Exception {
        TestServer t = TestServer.get();
        // "swm" and "snkawatchmap" must print the same help, so both names lead to one handler.
        List<String> help = t.console("swm");
        assertTrue(has(help, "=== SNKAWatchMap Commands ==="), help.toString());
        assertTrue(has(help, "/swm rendertile <world> <zoom> <x> <z>"), help.toString());
        assertTrue(has(help, "/swm cleartiles"), help.toString());
        assertEquals(help, t.console("snkawatchmap"));

        List<String> unknown = t.console("swm nonsense");
        assertEquals(List.of("[SNKAWatchMap] Unknown subcommand. Use /swm for help."), unknown);
        // "STATUS" in upper case still works, so subcommand names are matched regardless of case.
        assertTrue(has(t.console("swm STATUS"), "=== SNKAWatchMap Status ==="));

        // caguest joins without operator rights, so both the status subcommand and the bare
        // command are refused with one message each.
        t.console("join caguest");
        try {
            t.console("as caguest swm status");
            t.console("as caguest swm");
            List<String> got = received(t, "caguest");
            assertEquals(List.of("[SNKAWatchMap] You don't have permission to use this command.",
                    "[SNKAWatchMap] You don't have permission to use this command."), got);
        } finally {
            // Quitting in finally removes the player so later tests see the usual online count.
            t.console("quit caguest");
        }
    }

    @Test
    void webStatusDebugTileDebugAndPerfReport() throws Exception {
        TestServer t = TestServer.get();
        assertEquals(List.of("[SNKAWatchMap] Dashboard: " + t.baseUrl), t.console("swm web"));
        assertEquals(List.of("[SNKAWatchMap] Dashboard: " + t.baseUrl), t.console("swm url"));

        List<String> status = t.console("swm status");
        assertTrue(status.contains("Web server: Running"), status.toString());
        assertTrue(status.contains("Dashboard: " + t.baseUrl), status.toString());
        assertTrue(status.contains("Renderer: Active"), status.toString());
        // The count comes from the server at assertion time, so players left by other tests do not
        // break it.
        assertTrue(status.contains("Online players: " + t.server.getOnlinePlayers().size()), status.toString());

        List<String> debug = t.console("swm debug");
        assertTrue(debug.contains("=== Debug Info ==="), debug.toString());
        assertTrue(debug.contains("Java: " + System.getProperty("java.version")), debug.toString());
        assertTrue(has(debug, "Total tiles rendered: "), debug.toString());

        List<String> tiles = t.console("swm tiledebug");
        assertTrue(tiles.contains("Renderer paused:    false"), tiles.toString());
        assertTrue(tiles.contains("Tile cache path:    " + t.plugin.getRenderCache().getTilesRoot().getAbsolutePath()), tiles.toString());
        assertTrue(tiles.contains("auto-render-tiles:  true"), tiles.toString());
        // 16.0 and 64 are the default thresholds; the reload test below changes them and checks
        // that they return.
        assertTrue(tiles.contains("min-auto-render-tps:16.0"), tiles.toString());
        assertTrue(tiles.contains("low-mem-pause-mb:   64"), tiles.toString());
        assertTrue(has(tiles, "Load-shedder:       "), tiles.toString());

        List<String> perf = t.console("swm perf");
        assertTrue(perf.contains("=== SNKAWatchMap Performance ==="), perf.toString());
        for (String line : List.of("TPS/MSPT: ", "Load shedding: ", "Render queue: ", "WebSocket clients: ", "DB queue: ")) {
            assertTrue(has(perf, line), line + " in " + perf);
        }
        // The endpoint hint appears only with "perf debug", never in the plain report.
        assertFalse(has(perf, "Dashboard JSON"), perf.toString());
        assertTrue(t.console("swm perf debug").contains("Dashboard JSON: /api/performance"));

        // A 1,000,000 ns timing under a unique name gives a count of 1; after the reset the
        // metric's JSON object has no fields.
        t.plugin.getPerformanceManager().recordTiming("caMarker", 1_000_000L);
        assertEquals(1L, t.plugin.getPerformanceManager().timings().metricJson("caMarker").get("count").getAsLong());
        assertEquals(List.of("[SNKAWatchMap] Performance timings reset."), t.console("swm performance reset"));
        assertEquals(0, t.plugin.getPerformanceManager().timings().metricJson("caMarker").size());
    }

    @Test
    void setupTokenIsGoneOnceTheAdminExistsAndReloadReadsTheFileAgain() throws Exception {
        TestServer t = TestServer.get();
        // TestServer waits for the default admin to exist, so no setup token should be left by
        // now.
        assertEquals(List.of("[SNKAWatchMap] No active setup token. An OWNER account already exists, or setup is disabled."),
                t.console("swm setup"));
        assertEquals(List.of("[SNKAWatchMap] No active setup token."), t.console("swm token"));

        File config = new File(t.folder, "plugins/SNKAWatchMap/config.yml");
        String original = Files.readString(config.toPath());
        // Taken before the edit, so only audit rows written by this reload count.
        long since = System.currentTimeMillis();
        try {
            Files.writeString(config.toPath(), original
                    + "\nperformance:\n  min-tile-auto-render-tps: 12.5\n  low-memory-pause-render-mb: 32\n");
            // Reload reads the changed file again, and tiledebug then shows 12.5 and 32.
            assertEquals(List.of("[SNKAWatchMap] Configuration reloaded."), t.console("swm reload"));
            List<String> tiles = t.console("swm tiledebug");
            assertTrue(tiles.contains("min-auto-render-tps:12.5"), tiles.toString());
            assertTrue(tiles.contains("low-mem-pause-mb:   32"), tiles.toString());
        } finally {
            // Restoring the file and reloading in finally puts the defaults back even if an
            // assertion fails.
            Files.writeString(config.toPath(), original);
            t.console("swm reload");
        }
        assertTrue(t.console("swm tiledebug").contains("min-auto-render-tps:16.0"));
        // A reload from the console is audited as user CONSOLE with no target.
        awaitAudit(t, "CONFIG_RELOADED", "CONSOLE", null, since);
    }

    @Test
    void renderCommandsQueueAndRenderTilesAndPauseStopsThem() throws Exception {
        TestServer t = TestServer.get();
        MapManager mm = t.plugin.getMapManager();
        World world = t.server.getWorld("world");
        assertEquals(List.of("[SNKAWatchMap] World not found: caNowhere"), t.console("swm render caNowhere"));
        // The console has no position, so renderchunk needs a player sender.
        assertEquals(List.of("[SNKAWatchMap] Must be a player."), t.console("swm renderchunk"));
        try {
            mm.getDirtyQueue().clear();
            int loaded = t.server.callOnMain(() -> world.getLoadedChunks().length);
            // The command queues at most 256 loaded chunks: 300 loaded gives 256, 40 gives 40.
            int expected = Math.min(loaded, 256);
            assertEquals(List.of("[SNKAWatchMap] Render queued for up to " + expected + " loaded chunks in world."),
                    t.console("swm render world"));
            assertEquals(expected, mm.getQueueSize());

            mm.getDirtyQueue().clear();
            // "op" makes caop an operator, so it passes the permission check that caguest failed.
            t.console("join caop op");
            try {
                t.console("as caop swm renderchunk");
                Location at = t.server.getPlayerExact("caop").getLocation();
                // Shifting right by 4 turns a block coordinate into its chunk: x 37 gives 2 and x
                // -1 gives -1, since the shift rounds down.
                String queued = "[SNKAWatchMap] Chunk " + (at.getBlockX() >> 4) + "," + (at.getBlockZ() >> 4) + " queued for render.";
                assertEquals(List.of(queued), received(t, "caop"));
                // The queue was cleared just before, so exactly one chunk, the player's own, is
                // queued.
                assertEquals(1, mm.getQueueSize());
            } finally {
                t.console("quit caop");
            }
        } finally {
            mm.getDirtyQueue().clear();
        }

        Location spawn = world.getSpawnLocation();
        int tx = spawn.getBlockX() >> 4, tz = spawn.getBlockZ() >> 4;
        String line = "swm rendertile world 0 " + tx + " " + tz;
        File tile = new File(t.folder, "plugins/SNKAWatchMap/tiles/world/0/" + tx + "_" + tz + ".png");
        // Deleting first means a non-empty file afterwards can only come from this render.
        tile.delete();
        List<String> submitted = t.console(line);
        assertTrue(has(submitted, "Render job submitted"), submitted.toString());
        assertTrue(has(submitted, "Check tile file at: tiles/world/0/" + tx + "_" + tz + ".png"), submitted.toString());
        TestServer.await("the rendered tile " + tile, () -> tile.length() > 0);

        assertEquals(List.of("[SNKAWatchMap] zoom, x, z must be integers."), t.console("swm rendertile world zero 0 0"));
        assertEquals(List.of("[SNKAWatchMap] Usage: /swm rendertile <world> <zoom> <x> <z>"), t.console("swm rendertile world 0 0"));
        assertEquals(List.of("[SNKAWatchMap] World not found: caNowhere"), t.console("swm rendertile caNowhere 0 0 0"));

        try {
            assertEquals(List.of("[SNKAWatchMap] Renderer paused."), t.console("swm pause"));
            assertTrue(t.console("swm status").contains("Renderer: Paused"));
            assertTrue(t.console("swm tiledebug").contains("Renderer paused:    true"));
            // While paused, a rendertile request is reported as dropped instead of queued.
            assertTrue(has(t.console(line), "Job was dropped"));
        } finally {
            // Resuming in finally keeps rendering active for the other tests.
            assertEquals(List.of("[SNKAWatchMap] Renderer resumed."), t.console("swm resume"));
        }
        assertTrue(t.console("swm status").contains("Renderer: Active"));
    }

    @Test
    void clearTileAndClearTilesDeleteTheFiles() throws Exception {
        TestServer t = TestServer.get();
        File root = t.plugin.getRenderCache().getTilesRoot();
        File one = new File(root, "world/0/9001_-9001.png");
        one.getParentFile().mkdirs();
        // One byte is enough; cleartile deletes whatever file sits at that path.
        Files.write(one.toPath(), new byte[] {1});
        assertEquals(List.of("[SNKAWatchMap] Deleted 9001_-9001.png"), t.console("swm cleartile world 0 9001 -9001"));
        assertFalse(one.exists());
        // A second delete of the same tile reports the absolute path that was missing.
        assertEquals(List.of("[SNKAWatchMap] Tile file did not exist: " + one.getAbsolutePath()),
                t.console("swm cleartile world 0 9001 -9001"));
        assertEquals(List.of("[SNKAWatchMap] zoom, x, z must be integers."), t.console("swm cleartile world 0 x 1"));

        // Files in another zoom folder, an underground folder and another world folder show that
        // cleartiles removes every world's tiles.
        List<File> made = List.of(new File(root, "world/0/9002_9002.png"), new File(root, "world/underground/10/9002_9002.png"),
                new File(root, "caworld/0/1_1.png"));
        for (File f : made) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[] {1});
        }
        // Queues renders so the test can check that cleartiles also empties the queue.
        t.console("swm render world");
        assertTrue(t.plugin.getMapManager().getQueueSize() > 0);
        long since = System.currentTimeMillis();
        long before;
        // Counts every regular file under the root, including tiles left by other tests, since the
        // reported deletion count covers them all.
        try (var files = Files.walk(root.toPath())) {
            before = files.filter(Files::isRegularFile).count();
        }
        assertEquals(List.of("[SNKAWatchMap] Deleted " + before + " tile file(s). Cache cleared."), t.console("swm cleartiles"));
        for (File f : made) assertFalse(f.exists(), f.toString());
        // The files go but the root folder stays, and the renderer is left unpaused.
        assertTrue(root.isDirectory());
        assertEquals(0, t.plugin.getMapManager().getQueueSize());
        assertFalse(t.plugin.getMapManager().isPaused());
        // A full clear is audited with target "all".
        awaitAudit(t, "TILES_CLEARED", "CONSOLE", "all", since);
    }

    @Test
    void tabCompletionOffersSubcommandsPerfOptionsAndWorlds() throws Exception {
        TestServer t = TestServer.get();
        CommandSender console = t.server.getConsoleSender();
        // The complete subcommand list in this exact order.
        assertEquals(List.of("web", "setup", "reload", "render", "renderchunk", "rendertile", "pause", "resume",
                "status", "tiledebug", "cleartiles", "cleartile", "perf", "debug", "token"), t.server.tabComplete(console, "swm "));
        assertEquals(List.of("reset", "debug"), t.server.tabComplete(console, "swm perf "));
        for (String sub : List.of("render", "rendertile", "cleartile", "cleartiles")) {
            List<String> worlds = t.server.tabComplete(console, "swm " + sub + " wor");
            assertTrue(worlds.contains("world"), sub + ": " + worlds);
            // World names are filtered by the typed prefix, so every suggestion starts with "wor".
            assertTrue(worlds.stream().allMatch(w -> w.startsWith("wor")), sub + ": " + worlds);
        }
        assertEquals(List.of(), t.server.tabComplete(console, "swm render zz"));
        assertEquals(List.of(), t.server.tabComplete(console, "swm status "));
        // After the world name rendertile expects a zoom number, so nothing is offered.
        assertEquals(List.of(), t.server.tabComplete(console, "swm rendertile world "));
    }
}
