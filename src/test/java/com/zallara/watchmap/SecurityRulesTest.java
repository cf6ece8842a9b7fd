/*
 * Tests security and storage building blocks in isolation: the per-key rate limiter, session
 * creation, validation, expiry, revocation and role order, bearer header parsing, and schema
 * migrations. The session and migration tests each open their own SQLite database in a JUnit temp
 * directory and close it in finally, away from the running plug-in's data. Small JDBC helpers run
 * raw SQL and read the first column of each row as text.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.watchmap.security.PasswordHasher;
import com.zallara.watchmap.security.RateLimiter;
import com.zallara.watchmap.security.SessionManager;
import com.zallara.watchmap.storage.DatabaseManager;
import com.zallara.watchmap.storage.MigrationManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityRulesTest {

    @Test
    void rateLimiterCountsPerKeyWithinAWindow() throws Exception {
        // Allows three acquisitions per key in each 60 s window.
        RateLimiter limiter = new RateLimiter(3, 60_000);
        assertEquals(3, limiter.remaining("a"));
        assertTrue(limiter.tryAcquire("a"));
        // remaining only reads the count: called twice it gives 2 both times, and refused attempts
        // at the limit leave it at 0.
        assertEquals(2, limiter.remaining("a"));
        assertEquals(2, limiter.remaining("a"));
        assertTrue(limiter.tryAcquire("a"));
        assertTrue(limiter.tryAcquire("a"));
        assertFalse(limiter.tryAcquire("a"));
        assertFalse(limiter.tryAcquire("a"));
        assertEquals(0, limiter.remaining("a"));
        // Keys are counted separately, so "b" starts fresh after "a" is exhausted.
        assertTrue(limiter.tryAcquire("b"));
        assertEquals(2, limiter.remaining("b"));
        // Entries of the current window survive eviction.
        limiter.evictStale();
        assertFalse(limiter.tryAcquire("a"));
        assertEquals(0, limiter.remaining("a"));

        // A 300 ms window lets the test wait for a reset; once remaining is back to 1, the key
        // takes one more and is refused again.
        RateLimiter fast = new RateLimiter(1, 300);
        assertTrue(fast.tryAcquire("k"));
        assertFalse(fast.tryAcquire("k"));
        TestServer.await("window reset", () -> fast.remaining("k") == 1);
        assertTrue(fast.tryAcquire("k"));
        assertFalse(fast.tryAcquire("k"));
    }

    @Test
    void sessionsExpireAreRevokedAndRolesAreOrdered(@TempDir File dir) throws Exception {
        Logger logger = Logger.getLogger("au-sessions");
        DatabaseManager db = new DatabaseManager(dir, logger);
        db.open();
        try {
            new MigrationManager(db, logger).migrate();
            PasswordHasher hasher = new PasswordHasher(4);
            execute(db, "INSERT INTO users (username, password_hash, role, created_at) VALUES ('au_s', 'x', 'ADMIN', 0)");
            // count parses the first row's first column, so here it serves as a single-id lookup.
            int userId = count(db, "SELECT id FROM users WHERE username = 'au_s'");

            // Created with lifetime 0 and rejected by a manager with lifetime 60, which shows that
            // the expiry is fixed when the session is created.
            String expired = new SessionManager(db, hasher, 0).createSession(userId, "ip", "ua");
            SessionManager sessions = new SessionManager(db, hasher, 60);
            assertNull(sessions.validate(expired));
            String live = sessions.createSession(userId, "ip", null);
            SessionManager.Session session = sessions.validate(live);
            assertEquals("au_s", session.username());
            assertEquals("ADMIN", session.role());
            // A token with an extra character, or null, validates to null rather than throwing.
            assertNull(sessions.validate(live + "x"));
            assertNull(sessions.validate(null));

            assertEquals(2, count(db, "SELECT COUNT(*) FROM sessions"));
            // purgeExpired deletes only the expired row, and the one left has the live session's
            // id.
            sessions.purgeExpired();
            assertEquals(1, count(db, "SELECT COUNT(*) FROM sessions"));
            assertEquals(session.sessionId(), count(db, "SELECT id FROM sessions"));
            sessions.revokeSession(session.sessionId());
            assertNull(sessions.validate(live));
            assertEquals(0, count(db, "SELECT COUNT(*) FROM sessions"));
        } finally {
            db.close();
        }

        // Roles rank VIEWER, MODERATOR, ADMIN, OWNER. A holder passes hasRole for its own rank and
        // every lower one; an unknown needed role such as SUPERUSER fails, and an unknown held
        // role such as GUEST passes none.
        String[] order = {"VIEWER", "MODERATOR", "ADMIN", "OWNER"};
        for (int held = 0; held < order.length; held++) {
            SessionManager.Session s = new SessionManager.Session(1, 1, "au", order[held]);
            for (int needed = 0; needed < order.length; needed++) {
                assertEquals(held >= needed, s.hasRole(order[needed]), order[held] + " has " + order[needed]);
            }
            assertFalse(s.hasRole("SUPERUSER"));
        }
        SessionManager.Session unknown = new SessionManager.Session(1, 1, "au", "GUEST");
        for (String role : order) assertFalse(unknown.hasRole(role), role);

        // The scheme is matched case-insensitively and surrounding spaces are trimmed. Any other
        // scheme, an empty or missing token, or null gives null.
        assertEquals("abc", SessionManager.extractBearer("Bearer abc"));
        assertEquals("abc", SessionManager.extractBearer("bearer  abc "));
        assertNull(SessionManager.extractBearer("Basic abc"));
        assertNull(SessionManager.extractBearer("Bearer   "));
        assertNull(SessionManager.extractBearer("Bearer"));
        assertNull(SessionManager.extractBearer(null));
    }

    @Test
    void migrationsApplyOnceOnAFreshDatabase(@TempDir File dir) throws Exception {
        Logger logger = Logger.getLogger("au-migrations");
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        // Collects log messages so the test can count the "[DB] Applied migration" lines; the list
        // is synchronized in case records arrive from another thread.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.addHandler(handler);
        DatabaseManager db = new DatabaseManager(dir, logger);
        db.open();
        try {
            MigrationManager migrations = new MigrationManager(db, logger);
            migrations.migrate();
            // A fresh database applies twelve migrations, recorded as versions 1 to 12.
            assertEquals(12, messages.stream().filter(m -> m.startsWith("[DB] Applied migration")).count(), messages.toString());
            assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"),
                    rows(db, "SELECT version FROM schema_version ORDER BY version"));
            List<String> schema = rows(db, "SELECT type || ' ' || name FROM sqlite_master ORDER BY name");
            for (String expected : new String[] {"table users", "table sessions", "table audit_logs", "table player_history",
                    "table anticheat_alerts", "table render_jobs", "index idx_sessions_token_hash",
                    "index idx_audit_logs_timestamp", "index idx_anticheat_timestamp"}) {
                assertTrue(schema.contains(expected), expected + " in " + schema);
            }

            // The row is inserted without a role, so it relies on a column default, and it must
            // survive migrations being run again.
            execute(db, "INSERT INTO users (username, password_hash, created_at) VALUES ('au_m', 'x', 0)");
            // Versions and their applied_at times are captured so the re-run can be shown not to
            // rewrite them.
            List<String> versions = rows(db, "SELECT version || ':' || applied_at FROM schema_version ORDER BY version");
            messages.clear();
            // Migrating again, on the same manager and on a new one, must log nothing about
            // migrations and leave the versions, the schema and the data unchanged.
            migrations.migrate();
            new MigrationManager(db, logger).migrate();
            assertTrue(messages.stream().noneMatch(m -> m.contains("migration")), messages.toString());
            assertEquals(versions, rows(db, "SELECT version || ':' || applied_at FROM schema_version ORDER BY version"));
            assertEquals(schema, rows(db, "SELECT type || ' ' || name FROM sqlite_master ORDER BY name"));
            assertEquals(List.of("au_m"), rows(db, "SELECT username FROM users"));
        } finally {
            db.close();
            logger.removeHandler(handler);
        }
    }

    private static void execute(DatabaseManager db, String sql) throws SQLException {
        try (Connection c = db.getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    private static int count(DatabaseManager db, String sql) throws SQLException {
        return Integer.parseInt(rows(db, sql).get(0));
    }

    private static List<String> rows(DatabaseManager db, String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        // The connection, statement and result set are all closed by try-with-resources, even when
        // the query fails.
        try (Connection c = db.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }
}
