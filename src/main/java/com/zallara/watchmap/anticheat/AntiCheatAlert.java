package com.zallara.watchmap.anticheat;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Represents one anti-cheat event from any provider.
 * Immutable — created once and stored in the bridge buffer.
 */
public final class AntiCheatAlert {

    /**
     * Declared from least to most severe; toJson writes the constant name, so renaming a constant
     * changes the JSON.
     */
    public enum Severity { LOW, MEDIUM, HIGH, CRITICAL }

    /**
     * Epoch milliseconds, set from System.currentTimeMillis() by both bridges, which filter their
     * retention window on it.
     */
    public final long timestamp;
    public final UUID playerUuid;
    public final String playerName;
    /** Which system fired this alert (e.g. "GrimAC", "Internal"). */
    public final String provider;
    /** The check that fired (e.g. "SPEED", "HIGH_JUMP", "HIGH_PING"). */
    public final String checkName;
    public final Severity severity;
    /** Violation level — provider-specific scale. Higher = more suspicious. */
    public final double violationLevel;
    public final String world;
    public final double x, y, z;
    /** Optional extra details (may be null). */
    public final String metadata;

    public AntiCheatAlert(long timestamp, UUID playerUuid, String playerName,
                          String provider, String checkName, Severity severity,
                          double violationLevel, String world,
                          double x, double y, double z, String metadata) {
        this.timestamp      = timestamp;
        this.playerUuid     = playerUuid;
        this.playerName     = playerName;
        this.provider       = provider;
        this.checkName      = checkName;
        this.severity       = severity;
        this.violationLevel = violationLevel;
        this.world          = world;
        this.x = x; this.y = y; this.z = z;
        this.metadata       = metadata;
    }

    /**
     * Several JSON keys differ from field names ("uuid", "player", "check", "vl", "meta"), and
     * readers depend on those keys. playerUuid must be non-null.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", timestamp);
        o.addProperty("uuid",      playerUuid.toString());
        o.addProperty("player",    playerName);
        o.addProperty("provider",  provider);
        o.addProperty("check",     checkName);
        o.addProperty("severity",  severity.name());
        o.addProperty("vl",        violationLevel);
        o.addProperty("world",     world);
        o.addProperty("x",         x);
        o.addProperty("y",         y);
        o.addProperty("z",         z);
        // A null metadata leaves the "meta" key out rather than writing a JSON null.
        if (metadata != null) o.addProperty("meta", metadata);
        return o;
    }
}
