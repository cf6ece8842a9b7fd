/*
 * Stores position samples for players in player_history and reads them back. insert and
 * purgeOlderThan only queue work on the DatabaseManager's async writer, so rows appear after a
 * later flush, while getHistory queries synchronously on the calling thread and returns JSON
 * objects.
 */
package com.zallara.watchmap.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public final class PlayerHistoryRepository {
    private final DatabaseManager db;

    public PlayerHistoryRepository(DatabaseManager db) { this.db = db; }

    /**
     * Queued, so this returns immediately. A null uuid or an SQL error throws only when the write
     * runs, where the writer logs and skips it.
     */
    public void insert(long timestamp, UUID uuid, String name, String world,
                        double x, double y, double z, float yaw, float pitch,
                        int ping, double health, String gamemode) {
        db.enqueueWrite(() -> insertNow(timestamp, uuid, name, world, x, y, z, yaw, pitch, ping, health, gamemode));
    }

    /**
     * Runs on the writer thread with a connection borrowed per write; the SQLException is rethrown
     * unchecked so it can leave the Runnable.
     */
    private void insertNow(long timestamp, UUID uuid, String name, String world,
                        double x, double y, double z, float yaw, float pitch,
                        int ping, double health, String gamemode) {
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO player_history(timestamp,uuid,name,world,x,y,z,yaw,pitch,ping,health,gamemode) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)")) {
            ps.setLong(1, timestamp);
            // The UUID is stored in its canonical text form, which getHistory must match exactly
            // when filtering.
            ps.setString(2, uuid.toString());
            ps.setString(3, name);
            ps.setString(4, world);
            ps.setDouble(5, x);
            ps.setDouble(6, y);
            ps.setDouble(7, z);
            ps.setFloat(8, yaw);
            ps.setFloat(9, pitch);
            // ping and health are primitives, so these nullable columns always receive a number
            // from this path, never NULL.
            ps.setInt(10, ping);
            ps.setDouble(11, health);
            ps.setString(12, gamemode);
            ps.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns one player's rows from fromMs inclusive, newest first. A null uuid throws
     * NullPointerException to the caller since only SQLException is caught, while an SQL error
     * returns the rows read so far, possibly an empty array.
     */
    public JsonArray getHistory(UUID uuid, long fromMs, int limit) {
        JsonArray arr = new JsonArray();
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT * FROM player_history WHERE uuid=? AND timestamp>=? ORDER BY timestamp DESC LIMIT ?")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, fromMs);
            // A limit of 5000 is cut to 1000; smaller values pass through unchanged.
            ps.setInt(3, Math.min(limit, 1000));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JsonObject obj = new JsonObject();
                    // The id, uuid and name columns are left out of each object.
                    obj.addProperty("timestamp", rs.getLong("timestamp"));
                    obj.addProperty("world", rs.getString("world"));
                    obj.addProperty("x", rs.getDouble("x"));
                    obj.addProperty("y", rs.getDouble("y"));
                    obj.addProperty("z", rs.getDouble("z"));
                    obj.addProperty("yaw", rs.getFloat("yaw"));
                    obj.addProperty("pitch", rs.getFloat("pitch"));
                    obj.addProperty("ping", rs.getInt("ping"));
                    obj.addProperty("health", rs.getDouble("health"));
                    obj.addProperty("gamemode", rs.getString("gamemode"));
                    arr.add(obj);
                }
            }
        } catch (SQLException ignored) {}
        return arr;
    }

    /**
     * Queued like insert; a sample whose timestamp equals timestampMs is kept because the
     * comparison is strict.
     */
    public void purgeOlderThan(long timestampMs) {
        db.enqueueWrite(() -> purgeOlderThanNow(timestampMs));
    }

    private void purgeOlderThanNow(long timestampMs) {
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM player_history WHERE timestamp < ?")) {
            ps.setLong(1, timestampMs);
            ps.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }
}
