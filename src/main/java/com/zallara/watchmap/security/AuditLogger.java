/*
 * Records security-relevant dashboard actions through AuditLogRepository, with metadata serialized
 * to JSON. The convenience methods fix the action name and shape the metadata, then all of them
 * funnel into log. log stamps the current time and turns persistence failures into warnings, so an
 * audit problem does not break the calling action. A volatile flag can switch logging off at
 * runtime.
 */
package com.zallara.watchmap.security;

import com.zallara.watchmap.storage.AuditLogRepository;
import com.zallara.watchmap.util.JsonUtil;

import java.util.Map;
import java.util.logging.Logger;

public final class AuditLogger {

    private final AuditLogRepository repo;
    private final Logger             logger;
    /**
     * Volatile, so a setEnabled call from another thread is seen by the next log call.
     */
    private volatile boolean         enabled;

    public AuditLogger(AuditLogRepository repo, Logger logger, boolean enabled) {
        this.repo    = repo;
        this.logger  = logger;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    // ── Core log ──────────────────────────────────────────────────────────────

    public void log(String username, String action, String target,
                    Map<String, Object> meta) {
        // When disabled, the call returns before any JSON is built.
        if (!enabled) return;
        // Null meta is stored as null rather than as an empty JSON object.
        String metaJson = meta != null ? JsonUtil.toJson(meta) : null;
        try {
            repo.insert(System.currentTimeMillis(), username, action, target, metaJson);
        } catch (Exception e) {
            // Only the insert is inside the try. Its failure is logged with the exception message
            // and not rethrown.
            logger.warning("[Audit] Failed to persist audit log: " + e.getMessage());
        }
    }

    public void log(String username, String action, String target) {
        log(username, action, target, null);
    }

    // ── Convenience wrappers ──────────────────────────────────────────────────

    public void loginSuccess(String username, String ipHash) {
        // Map.of rejects null values, so a null ipHash throws NullPointerException here instead of
        // being logged. The same holds for world and message in the wrappers below.
        log(username, "LOGIN_SUCCESS", ipHash, Map.of("ip", ipHash));
    }

    public void loginFailed(String username, String ipHash) {
        log(username, "LOGIN_FAILED", ipHash, Map.of("ip", ipHash));
    }

    public void inventoryViewed(String dashUser, String targetPlayer) {
        log(dashUser, "INVENTORY_VIEWED", targetPlayer, null);
    }

    public void enderChestViewed(String dashUser, String targetPlayer) {
        log(dashUser, "ENDER_CHEST_VIEWED", targetPlayer, null);
    }

    public void undergroundViewed(String dashUser, String world, int y) {
        log(dashUser, "UNDERGROUND_VIEWED", world, Map.of("y", y));
    }

    public void oreLayerViewed(String dashUser, String world) {
        log(dashUser, "ORE_LAYER_VIEWED", world, null);
    }

    public void teleportAction(String dashUser, String targetPlayer,
                                String world, double x, double y, double z) {
        // x, y and z are boxed as Double in the metadata map before JSON serialization.
        log(dashUser, "TELEPORT_ACTION", targetPlayer,
            Map.of("world", world, "x", x, "y", y, "z", z));
    }

    public void messageAction(String dashUser, String targetPlayer, String message) {
        log(dashUser, "MESSAGE_ACTION", targetPlayer, Map.of("message", message));
    }

    public void renderJobStarted(String dashUser, String world) {
        log(dashUser, "RENDER_JOB_STARTED", world, null);
    }

    public void configReloaded(String username) {
        // A config reload has no target, so the target column is stored as null.
        log(username, "CONFIG_RELOADED", null, null);
    }

    public void permissionDenied(String username, String action) {
        log(username, "PERMISSION_DENIED", action, null);
    }
}
