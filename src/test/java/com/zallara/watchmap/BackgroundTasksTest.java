/*
 * Integration tests for work the plug-in does outside request handling: writing player history
 * through the async writer, purging expired sessions, load-shedding gates on rendering, and
 * shutdown. Writes are queued, so the tests wait for counts and call flushNow on each poll instead
 * of reading right away. The last test disables and restarts the shared plug-in, then checks that
 * writes queued before the disable were kept.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.zallara.watchmap.map.MapManager;
import com.zallara.watchmap.performance.LoadShedder;
import com.zallara.watchmap.security.SessionManager;
import com.zallara.watchmap.storage.DatabaseManager;
import com.zallara.watchmap.storage.PlayerHistoryRepository;
import com.zallara.watchmap.web.WebServer;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class BackgroundTasksTest {

    /** Flushes the plug-in's write queue, then waits until the count is reached. */
    private static void awaitFlushed(TestServer t, String what, IntSupplier count, int expected) throws Exception {
        // flushNow runs on every poll because rows queued after the last flush would not be
        // visible yet; await keeps retrying until the count equals expected.
        TestServer.await(what, () -> {
            t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
            return count.getAsInt() == expected;
        });
    }

    @Test
    void playerHistoryIsWrittenWhileOnlineAndPurgedByAge() throws Exception {
        TestServer t = TestServer.get();
        // Offline-mode players get a UUID built from "OfflinePlayer:" plus their name, so this is
        // the id the joined test player's history is stored under.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:mphist".getBytes(StandardCharsets.UTF_8));
        t.console("join mphist");
        try {
            TestServer.await("history rows", () -> {
                t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
                try {
                    String body = t.request("GET", "/api/players/" + id + "/history", t.adminToken(), null).body();
                    return JsonParser.parseString(body).getAsJsonArray().size() > 0;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            // Quitting in finally means a timeout does not leave the player online for later
            // tests.
            t.console("quit mphist");
        }

        PlayerHistoryRepository repo = new PlayerHistoryRepository(t.plugin.getDatabaseManager());
        UUID other = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // One row is 48 hours old and one is from now. Purging with a 24-hour cut-off must remove
        // only the older one, so the row left is the one stamped now.
        repo.insert(now - 48 * 3_600_000L, other, "mpold", "world", 0, 64, 0, 0, 0, 5, 20, "SURVIVAL");
        repo.insert(now, other, "mpold", "world", 1, 64, 1, 0, 0, 5, 20, "SURVIVAL");
        awaitFlushed(t, "two rows", () -> repo.getHistory(other, 0, 10).size(), 2);
        repo.purgeOlderThan(now - 24 * 3_600_000L);
        awaitFlushed(t, "old row purged", () -> repo.getHistory(other, 0, 10).size(), 1);
        assertEquals(now, repo.getHistory(other, 0, 10).get(0).getAsJsonObject().get("timestamp").getAsLong());

        // A row the database refuses (name is NOT NULL) is logged by the writer.
        Logger pluginLogger = Logger.getLogger("SNKAWatchMap");
        Level level = pluginLogger.getLevel();
        // The level is changed only for this check and restored in finally, so other tests see the
        // old level.
        pluginLogger.setLevel(Level.FINE);
        try {
            // The null name makes the database refuse the row, and the logged failure must name
            // the column player_history.name.
            repo.insert(now, other, null, "world", 0, 64, 0, 0, 0, 5, 20, "SURVIVAL");
            TestServer.await("the failed write in the log", () -> {
                t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
                // copyOf reads the log from a snapshot, because other threads can add to the log
                // while the stream is reading it.
                return List.copyOf(t.log).stream().anyMatch(m ->
                        m.startsWith("[Database] Async write failed") && m.contains("player_history.name"));
            });
        } finally {
            pluginLogger.setLevel(level);
        }
    }

    /**
     * Counts session rows by user agent. Each run uses a unique agent string, so logins made
     * elsewhere are not counted.
     */
    private static int sessionRows(DatabaseManager db, String userAgent) throws SQLException {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM sessions WHERE user_agent = ?")) {
            ps.setString(1, userAgent);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void expiredSessionsArePurgedAndLiveOnesKept() throws Exception {
        TestServer t = TestServer.get();
        DatabaseManager db = t.plugin.getDatabaseManager();
        // A timeout of 0 sets expires_at equal to created_at, so the new session is expired as
        // soon as it exists. validate needs expires_at > now and returns null; purgeExpired
        // deletes rows with expires_at <= now. The constructor does not keep the null hasher.
        SessionManager sessions = new SessionManager(db, null, 0);
        // The admin's user id comes from validating the suite's own admin token.
        int userId = sessions.validate(t.adminToken()).userId();
        String agent = "mp-agent-" + System.nanoTime();
        String token = sessions.createSession(userId, "mp-ip", agent);
        assertEquals(1, sessionRows(db, agent));
        assertNull(sessions.validate(token));
        sessions.purgeExpired();
        assertEquals(0, sessionRows(db, agent));
        // The admin session was created with the plug-in's own timeout, so it is still valid after
        // the purge.
        assertNotNull(sessions.validate(t.adminToken()));
    }

    @Test
    void criticalLoadStopsRenderingUntilTheSamplerSeesTheRealTps() throws Exception {
        TestServer t = TestServer.get();
        MapManager map = t.plugin.getMapManager();
        LoadShedder shedder = t.plugin.getPerformanceManager().loadShedder();
        // In one main-thread call, so the once-a-second sampler can't reset the state in between.
        boolean[] gates = t.server.callOnMain(() -> new boolean[] {
                shedder.update(15.0, 10.0) == LoadShedder.State.CRITICAL,
                map.submitRenderJob("world", 0, 0, false),
                map.canAutoRenderFromWeb()});
        // While the state is CRITICAL, both render gates refuse: the explicit job and
        // web-triggered auto-render.
        assertArrayEquals(new boolean[] {true, false, false}, gates);
        // Later the sampler sets the state from the real TPS. Once the state is no longer
        // CRITICAL, web auto-render is allowed again.
        TestServer.await("sampler reset", () -> shedder.state() != LoadShedder.State.CRITICAL);
        assertTrue(map.canAutoRenderFromWeb());
    }

    @Test
    void disablingStopsTheWebServerAndClosesTheDatabase() throws Exception {
        TestServer t = TestServer.get();
        WebServer web = t.plugin.getWebServer();
        DatabaseManager db = t.plugin.getDatabaseManager();
        // The port is taken from baseUrl, so the test can check afterwards that nothing listens on
        // it.
        int port = URI.create(t.baseUrl).getPort();
        UUID queued = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // More rows than one batch of 50 are still queued when the plug-in is disabled.
        PlayerHistoryRepository repo = new PlayerHistoryRepository(db);
        for (int i = 0; i < 120; i++) repo.insert(now, queued, "mpqueued", "world", i, 64, 0, 0, 0, 5, 20, "SURVIVAL");
        try {
            // Disabling runs on the main thread, and callOnMain waits until it has finished before
            // the checks.
            t.server.callOnMain(() -> t.server.disablePlugin(t.plugin));
            assertFalse(web.isRunning());
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
            // After shutdown the database refuses connections and no async writer remains.
            assertThrows(SQLException.class, db::getConnection);
            assertNull(db.getAsyncWriter());
        } finally {
            // Restarting in finally keeps the plug-in running for later tests even when an
            // assertion above fails.
            t.restartPlugin("");
        }
        assertEquals(200, t.request("GET", "/api/status", t.adminToken(), null).statusCode());
        // All 120 queued rows are present after the restart, so the queue was written out during
        // shutdown rather than dropped.
        assertEquals(120, new PlayerHistoryRepository(t.plugin.getDatabaseManager()).getHistory(queued, 0, 1000).size());
    }
}
