/*
 * Owns the SQLite connection pool for data.db in the given data folder and the AsyncDatabaseWriter
 * that queued writes go through. open() must run before any connection or queued write is used,
 * and close() drains the writer before closing the pool.
 */
package com.zallara.watchmap.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public final class DatabaseManager {
    private HikariDataSource dataSource;
    private AsyncDatabaseWriter asyncWriter;
    private final File dataFolder;
    private final Logger logger;
    private final int batchSize;
    private final int flushIntervalSeconds;

    public DatabaseManager(File dataFolder, Logger logger) { this(dataFolder, logger, 50, 5); }
    public DatabaseManager(File dataFolder, Logger logger, int batchSize, int flushIntervalSeconds) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        // Values below 1 are raised to 1, matching the writer's own clamp.
        this.batchSize = Math.max(1, batchSize);
        this.flushIntervalSeconds = Math.max(1, flushIntervalSeconds);
    }

    public void open() {
        File dbFile = new File(dataFolder, "data.db");
        HikariConfig cfg = new HikariConfig();
        cfg.setDriverClassName("org.sqlite.JDBC");
        cfg.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
        // A caller waits up to 10 seconds for one of the two connections before getConnection
        // throws SQLException; each connection's lifetime is capped at 10 minutes.
        cfg.setMaximumPoolSize(2);
        cfg.setMinimumIdle(1);
        cfg.setConnectionTimeout(10_000);
        cfg.setIdleTimeout(300_000);
        cfg.setMaxLifetime(600_000);
        cfg.setPoolName("SNKAWatchMap-DB");
        this.dataSource = new HikariDataSource(cfg);
        applyPragmas();
        // The writer is created only after the pool exists, so its first flush already has
        // connections to borrow.
        this.asyncWriter = new AsyncDatabaseWriter(logger, batchSize, flushIntervalSeconds);
        logger.info("Database opened: " + dbFile.getName());
    }

    public Connection getConnection() throws SQLException { return dataSource.getConnection(); }

    public void enqueueWrite(Runnable write) {
        // Before open() or after close() the writer is null, so the write is dropped with only a
        // fine-level log, like a full-queue rejection.
        if (asyncWriter == null || !asyncWriter.enqueue(write)) {
            logger.fine("[Database] Async write queue rejected a write.");
        }
    }

    public AsyncDatabaseWriter getAsyncWriter() { return asyncWriter; }

    public void close() {
        // Shutting the writer down first lets its final flushes still borrow connections; closing
        // the pool first would make those remaining writes fail.
        if (asyncWriter != null) {
            asyncWriter.shutdown();
            asyncWriter = null;
        }
        if (dataSource != null && !dataSource.isClosed()) dataSource.close();
    }

    private void applyPragmas() {
        try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=NORMAL");
            st.execute("PRAGMA temp_store=MEMORY");
            st.execute("PRAGMA busy_timeout=5000");
        } catch (SQLException e) {
            logger.warning("[Database] Could not apply SQLite performance pragmas: " + e.getMessage());
        }
    }
}
