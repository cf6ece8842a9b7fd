/*
 * Turns player snapshots into compact JSON updates. A player gets a full snapshot first, and again
 * once fullIntervalMs has passed by capture time since the last full one; otherwise the update
 * carries only the fields that changed past a threshold. lastSent holds the baseline each delta is
 * compared against, and lastFullAt holds the time of the last full send. Both maps are keyed by
 * UUID and are cleared together by remove. buildBatch calls buildDelta once per snapshot and drops
 * players that have nothing to report.
 */
package com.zallara.watchmap.websocket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zallara.watchmap.players.PlayerSnapshot;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerDeltaTracker {

    /**
     * Replaced on every full send and on every non-empty delta, so thresholds are measured from
     * the last reported state rather than from the previous snapshot.
     */
    private final ConcurrentHashMap<UUID, PlayerSnapshot> lastSent = new ConcurrentHashMap<>();
    /** Capture time of the last full snapshot sent per player; deltas do not move it. */
    private final ConcurrentHashMap<UUID, Long> lastFullAt = new ConcurrentHashMap<>();
    private final double moveThreshold;
    private final double rotationThreshold;
    private final long fullIntervalMs;

    public PlayerDeltaTracker(double moveThreshold, double rotationThreshold, long fullIntervalMs) {
        // Floors keep the thresholds positive: a move threshold of 0 becomes 0.01, a rotation
        // threshold of 0.2 becomes 1.0, and a full interval of 250 becomes 1000 ms.
        this.moveThreshold = Math.max(0.01, moveThreshold);
        this.rotationThreshold = Math.max(1.0, rotationThreshold);
        this.fullIntervalMs = Math.max(1000, fullIntervalMs);
    }

    /**
     * Output follows the iteration order of snapshots; players whose delta is null are left out,
     * so an empty array means no player had anything to send.
     */
    public JsonArray buildBatch(Iterable<PlayerSnapshot> snapshots) {
        JsonArray players = new JsonArray();
        for (PlayerSnapshot snap : snapshots) {
            JsonObject delta = buildDelta(snap);
            if (delta != null) players.add(delta);
        }
        return players;
    }

    public void remove(UUID uuid) {
        lastSent.remove(uuid);
        lastFullAt.remove(uuid);
    }

    public int trackedCount() {
        return lastSent.size();
    }

    private JsonObject buildDelta(PlayerSnapshot snap) {
        // Example: with fullIntervalMs 5000 and the last full send at 10000, a capture at 15000
        // gives a gap of 5000 and a full send, while a capture at 14999 takes the delta path.
        PlayerSnapshot prev = lastSent.get(snap.uuid);
        // Unknown players, and players whose last full snapshot is stale, get a full snapshot
        // instead of a delta
        if (prev == null || snap.capturedAt - lastFullAt.getOrDefault(snap.uuid, 0L) >= fullIntervalMs) {
            // A full snapshot becomes the new baseline. A capture time older than the last full
            // snapshot gives a negative gap, which never forces this path.
            lastSent.put(snap.uuid, snap);
            lastFullAt.put(snap.uuid, snap.capturedAt);
            JsonObject full = snap.toJson();
            // full=true marks the entry as a baseline rather than a partial update.
            full.addProperty("full", true);
            return full;
        }

        JsonObject delta = new JsonObject();
        // uuid is always written so the entry can be matched to a player, but it does not count as
        // a change.
        delta.addProperty("uuid", snap.uuid.toString());
        boolean changed = false;

        if (!same(prev.worldName, snap.worldName)) { delta.addProperty("world", snap.worldName); changed = true; }
        if (!same(prev.dimension, snap.dimension)) { delta.addProperty("dimension", snap.dimension); changed = true; }
        // All three axes are sent together once the straight-line distance reaches the threshold:
        // with a threshold of 0.5, moving from (0,64,0) to (0.3,64,0.4) gives a distance of 0.5
        // and sends x, y and z.
        if (distanceMoved(prev, snap) >= moveThreshold) {
            delta.addProperty("x", round2(snap.x));
            delta.addProperty("y", round2(snap.y));
            delta.addProperty("z", round2(snap.z));
            changed = true;
        }
        // Yaw and pitch use a plain difference, so yaw going from 359 to 1 counts as a change of
        // 358 and is sent.
        if (Math.abs(prev.yaw - snap.yaw) >= rotationThreshold) { delta.addProperty("yaw", round1(snap.yaw)); changed = true; }
        if (Math.abs(prev.pitch - snap.pitch) >= rotationThreshold) { delta.addProperty("pitch", round1(snap.pitch)); changed = true; }
        // Health uses a fixed step of 0.5, independent of the constructor thresholds.
        if (Math.abs(prev.health - snap.health) >= 0.5) { delta.addProperty("health", round1(snap.health)); changed = true; }
        changed |= addIfChanged(delta, "foodLevel", prev.foodLevel, snap.foodLevel);
        changed |= addIfChanged(delta, "armorPoints", prev.armorPoints, snap.armorPoints);
        // Ping uses a fixed step of 50, so a change from 40 to 89 is not sent.
        if (Math.abs(prev.ping - snap.ping) >= 50) { delta.addProperty("ping", snap.ping); changed = true; }
        if (!same(prev.gamemode, snap.gamemode)) { delta.addProperty("gamemode", snap.gamemode); changed = true; }
        changed |= addIfChanged(delta, "sneaking", prev.sneaking, snap.sneaking);
        changed |= addIfChanged(delta, "sprinting", prev.sprinting, snap.sprinting);
        changed |= addIfChanged(delta, "flying", prev.flying, snap.flying);
        changed |= addIfChanged(delta, "gliding", prev.gliding, snap.gliding);
        changed |= addIfChanged(delta, "swimming", prev.swimming, snap.swimming);
        changed |= addIfChanged(delta, "inVehicle", prev.inVehicle, snap.inVehicle);
        if (!same(prev.heldItemType, snap.heldItemType)) { delta.addProperty("heldItem", snap.heldItemType); changed = true; }
        changed |= addIfChanged(delta, "xpLevel", prev.xpLevel, snap.xpLevel);

        // When nothing passes a threshold, null is returned and lastSent is left unchanged, so
        // small changes keep adding up against the old baseline until one of them crosses.
        if (!changed) return null;
        // capturedAt is added only after the change check, so it never makes an otherwise empty
        // delta count as a change.
        delta.addProperty("capturedAt", snap.capturedAt);
        lastSent.put(snap.uuid, snap);
        return delta;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // Holds the same count as trackedCount, wrapped in a JSON object.
        o.addProperty("trackedPlayers", lastSent.size());
        return o;
    }

    /**
     * Adds the new value only when it differs and returns whether it did, so the caller can OR the
     * result into changed.
     */
    private static boolean addIfChanged(JsonObject o, String key, int prev, int next) {
        if (prev == next) return false;
        o.addProperty(key, next);
        return true;
    }

    /**
     * Boolean counterpart of the int overload, with the same add-and-report contract.
     */
    private static boolean addIfChanged(JsonObject o, String key, boolean prev, boolean next) {
        if (prev == next) return false;
        o.addProperty(key, next);
        return true;
    }

    private static boolean same(String a, String b) {
        return Objects.equals(a, b);
    }

    private static double distanceMoved(PlayerSnapshot a, PlayerSnapshot b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double round2(double value) {
        // Scales the value, rounds it and scales it back: 3.14159 becomes 314.159, rounds to 314,
        // and gives 3.14.
        return Math.round(value * 100.0) / 100.0;
    }

    private static double round1(double value) {
        // Same scheme with one decimal: 87.46 becomes 874.6, rounds to 875, and gives 87.5.
        return Math.round(value * 10.0) / 10.0;
    }
}
