/*
 * Stores and reads audit_logs rows through the DatabaseManager pool. Inserts and purges are queued
 * on the async writer and run later on its thread, while getRecent queries synchronously on the
 * caller's thread and returns rows as a Gson JsonArray.
 */
package com.zallara.watchmap.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class AuditLogRepository {
    private final DatabaseManager db;

    public AuditLogRepository(DatabaseManager db) { this.db = db; }

    /**
     * Queued to the async writer, so this returns before the row exists. SQL errors there reach
     * the writer, which logs and skips the write.
     */
    public void insert(long timestamp, String username, String action, String target, String metaJson) {
        db.enqueueWrite(() -> insertNow(timestamp, username, action, target, metaJson));
    }

    /**
     * Borrows its own pooled connection for each write; try-with-resources returns it to the pool
     * even when the insert fails, before the wrapped exception leaves.
     */
    private void insertNow(long timestamp, String username, String action, String target, String metaJson) {
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO audit_logs(timestamp, username, action, target, metadata_json) VALUES(?,?,?,?,?)")) {
            ps.setLong(1, timestamp);
            ps.setString(2, username);
            ps.setString(3, action);
            ps.setString(4, target);
            ps.setString(5, metaJson);
            ps.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns newest rows first, at most 500: a limit of 800 becomes 500. An SQL error stops
     * reading and returns whatever rows were collected, possibly none, with no error raised.
     */
    public JsonArray getRecent(int limit) {
        JsonArray arr = new JsonArray();
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT * FROM audit_logs ORDER BY timestamp DESC LIMIT ?")) {
            ps.setInt(1, Math.min(limit, 500));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("id", rs.getInt("id"));
                    obj.addProperty("timestamp", rs.getLong("timestamp"));
                    obj.addProperty("username", rs.getString("username"));
                    obj.addProperty("action", rs.getString("action"));
                    obj.addProperty("target", rs.getString("target"));
                    // The stored JSON text is added as a plain string under "metadata", not
                    // parsed, so clients receive it as a string.
                    obj.addProperty("metadata", rs.getString("metadata_json"));
                    arr.add(obj);
                }
            }
        } catch (SQLException ignored) {}
        return arr;
    }

    /**
     * Deletion is queued like inserts; a row whose timestamp equals timestampMs is kept because
     * the comparison is strict.
     */
    public void purgeOlderThan(long timestampMs) {
        db.enqueueWrite(() -> purgeOlderThanNow(timestampMs));
    }

    private void purgeOlderThanNow(long timestampMs) {
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM audit_logs WHERE timestamp < ?")) {
            ps.setLong(1, timestampMs);
            ps.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }
}
