/*
 * Brings the SQLite schema up to date by running an ordered list of DDL statements, each
 * identified by its array index. migrate() creates the schema_version table, reads the highest
 * recorded index, then runs each later statement in order on one connection and records its index
 * once it succeeds. A failure stops the run with a RuntimeException, leaving earlier steps
 * recorded so the next migrate() resumes at the failed step.
 */
package com.zallara.watchmap.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public final class MigrationManager {
    private final DatabaseManager db;
    private final Logger logger;

    /**
     * The index is the version number: entry 0 is the version table itself and is never recorded,
     * and new steps must be appended at the end, because moving an existing entry would skip or
     * repeat steps on databases that already recorded its index. Every entry uses IF NOT EXISTS,
     * so rerunning one does no harm.
     */
    private static final String[] MIGRATIONS = {
        """
        CREATE TABLE IF NOT EXISTS schema_version (
            version INTEGER PRIMARY KEY,
            applied_at INTEGER NOT NULL
        );
        """,
        """
        CREATE TABLE IF NOT EXISTS users (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            username TEXT NOT NULL UNIQUE,
            password_hash TEXT NOT NULL,
            role TEXT NOT NULL DEFAULT 'VIEWER',
            created_at INTEGER NOT NULL,
            last_login_at INTEGER,
            enabled INTEGER NOT NULL DEFAULT 1
        );
        """,
        """
        CREATE TABLE IF NOT EXISTS sessions (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            user_id INTEGER NOT NULL,
            token_hash TEXT NOT NULL,
            expires_at INTEGER NOT NULL,
            created_at INTEGER NOT NULL,
            ip_hash TEXT,
            user_agent TEXT,
            FOREIGN KEY(user_id) REFERENCES users(id) ON DELETE CASCADE
        );
        """,
        """
        CREATE TABLE IF NOT EXISTS audit_logs (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            timestamp INTEGER NOT NULL,
            username TEXT,
            action TEXT NOT NULL,
            target TEXT,
            metadata_json TEXT
        );
        """,
        """
        CREATE TABLE IF NOT EXISTS player_history (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            timestamp INTEGER NOT NULL,
            uuid TEXT NOT NULL,
            name TEXT NOT NULL,
            world TEXT NOT NULL,
            x REAL NOT NULL,
            y REAL NOT NULL,
            z REAL NOT NULL,
            yaw REAL NOT NULL,
            pitch REAL NOT NULL,
            ping INTEGER,
            health REAL,
            gamemode TEXT
        );
        """,
        "CREATE INDEX IF NOT EXISTS idx_player_history_uuid ON player_history(uuid, timestamp);\n",
        """
        CREATE TABLE IF NOT EXISTS anticheat_alerts (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            timestamp INTEGER NOT NULL,
            uuid TEXT NOT NULL,
            name TEXT NOT NULL,
            provider TEXT NOT NULL,
            check_name TEXT NOT NULL,
            severity TEXT NOT NULL,
            violation_level REAL,
            world TEXT,
            x REAL,
            y REAL,
            z REAL,
            metadata_json TEXT
        );
        """,
        """
        CREATE TABLE IF NOT EXISTS render_jobs (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            world TEXT NOT NULL,
            status TEXT NOT NULL DEFAULT 'PENDING',
            created_at INTEGER NOT NULL,
            started_at INTEGER,
            finished_at INTEGER,
            chunks_total INTEGER DEFAULT 0,
            chunks_done INTEGER DEFAULT 0,
            error TEXT
        );
        """,
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_sessions_token_hash ON sessions(token_hash);\n",
        "CREATE INDEX IF NOT EXISTS idx_player_history_timestamp ON player_history(timestamp);\n",
        "CREATE INDEX IF NOT EXISTS idx_anticheat_uuid_timestamp ON anticheat_alerts(uuid, timestamp);\n",
        "CREATE INDEX IF NOT EXISTS idx_anticheat_timestamp ON anticheat_alerts(timestamp);\n",
        "CREATE INDEX IF NOT EXISTS idx_audit_logs_timestamp ON audit_logs(timestamp);\n"
    };

    public MigrationManager(DatabaseManager db, Logger logger) { this.db = db; this.logger = logger; }

    public void migrate() {
        try (Connection conn = db.getConnection();
             Statement st = conn.createStatement()) {
            // Ensure migration table exists first
            st.execute(MIGRATIONS[0]);
            // On a fresh database this is 0, so the loop starts at index 1; if version 4 is the
            // highest recorded, steps 5 through 12 run.
            int current = getCurrentVersion(conn);
            for (int i = current + 1; i < MIGRATIONS.length; i++) {
                try {
                    st.execute(MIGRATIONS[i]);
                    // Recording after each statement, rather than once at the end, lets a partly
                    // failed run keep the steps that succeeded.
                    recordVersion(conn, i);
                    logger.info("[DB] Applied migration " + i);
                } catch (SQLException e) {
                    logger.severe("[DB] Migration " + i + " failed: " + e.getMessage());
                    // Wrapped as RuntimeException so it passes the outer catch, which handles only
                    // SQLException, and reaches migrate()'s caller.
                    throw new RuntimeException("Database migration failed at step " + i, e);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Database migration error", e);
        }
    }

    /**
     * Returns 0 both for an empty table, where MAX gives SQL NULL as detected by wasNull, and for
     * any query error, which makes migrate() start again from step 1.
     */
    private int getCurrentVersion(Connection conn) {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM schema_version")) {
            if (rs.next()) { int v = rs.getInt(1); return rs.wasNull() ? 0 : v; }
        } catch (SQLException ignored) {}
        return 0;
    }

    private void recordVersion(Connection conn, int version) throws SQLException {
        // INSERT OR REPLACE lets an already recorded index be written again with a new applied_at
        // instead of failing on the primary key.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO schema_version(version, applied_at) VALUES(?,?)")) {
            ps.setInt(1, version);
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }
}
