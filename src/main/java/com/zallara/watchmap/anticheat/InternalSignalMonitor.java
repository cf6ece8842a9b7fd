package com.zallara.watchmap.anticheat;

import com.zallara.watchmap.players.PlayerSnapshot;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Server-side anomaly detection using WatchMap's own snapshot data.
 *
 * Always active — no external plugin required. Skips creative and spectator
 * players. Fires on:
 *   SPEED       horizontal displacement >12 blocks/s (not flying or gliding)
 *   HIGH_JUMP   upward displacement >20 blocks between two snapshots (not flying or gliding)
 *   HIGH_PING   ping >500 ms
 *
 * Alerts are deduplicated per (player, check) with a 10-second cooldown so we
 * don't spam on sustained speed exploits.
 */
public final class InternalSignalMonitor implements AntiCheatBridge {

    private final Plugin                          plugin;
    private final Logger                          logger;
    private final int                             retentionHours;

    private final ConcurrentHashMap<UUID, PlayerSnapshot> lastSnapshots = new ConcurrentHashMap<>();
    /**
     * Keys are "<uuid>:<check>"; onPlayerQuit relies on this prefix to drop a player's entries.
     */
    private final ConcurrentHashMap<String, Long>         alertCooldowns = new ConcurrentHashMap<>();
    private final Deque<AntiCheatAlert>                   alerts        = new ConcurrentLinkedDeque<>();

    /**
     * Newest-first cap, trimmed from the tail in flag(); it can evict alerts still inside the
     * retention window.
     */
    private static final int    MAX_ALERTS          = 1000;
    // Horizontal speed (blocks/s) above which SPEED fires
    private static final double MAX_NORMAL_SPEED_BPS = 12.0;
    // Upward change (blocks) between two snapshots above which HIGH_JUMP fires
    private static final double MAX_VERTICAL_CHANGE  = 20.0;

    /** Optional callback: invoked on each new alert. */
    private Consumer<AntiCheatAlert> onAlert;

    public InternalSignalMonitor(Plugin plugin, Logger logger, int retentionHours) {
        this.plugin         = plugin;
        this.logger         = logger;
        this.retentionHours = retentionHours;
    }

    // ── AntiCheatBridge ───────────────────────────────────────────────────────

    @Override public void start() { /* nothing to listen to */ }
    @Override public void stop()  { /* nothing to release */ }

    @Override public boolean isAvailable()       { return true; }
    @Override public String  getProviderName()   { return "Internal"; }

    @Override
    public List<AntiCheatAlert> getRecentAlerts(UUID uuid) {
        long cutoff = System.currentTimeMillis() - retentionHours * 3_600_000L;
        List<AntiCheatAlert> out = new ArrayList<>();
        for (AntiCheatAlert a : alerts)
            if (a.timestamp >= cutoff && a.playerUuid.equals(uuid)) out.add(a);
        return out;
    }

    @Override
    public List<AntiCheatAlert> getAllRecentAlerts() {
        long cutoff = System.currentTimeMillis() - retentionHours * 3_600_000L;
        List<AntiCheatAlert> out = new ArrayList<>();
        for (AntiCheatAlert a : alerts)
            if (a.timestamp >= cutoff) out.add(a);
        return out;
    }

    // ── API ───────────────────────────────────────────────────────────────────

    /** Register a callback to be called whenever a new alert is raised. */
    public void setOnAlert(Consumer<AntiCheatAlert> callback) {
        this.onAlert = callback;
    }

    /**
     * Analyze one snapshot for the player against the previous one.
     */
    public void analyze(PlayerSnapshot snap) {
        // Stored before any filtering, so creative and spectator snapshots still become the
        // baseline for the next comparison.
        PlayerSnapshot prev = lastSnapshots.put(snap.uuid, snap);
        if (prev == null) return;

        // Skip modes where movement patterns are not meaningful
        if ("CREATIVE".equals(snap.gamemode) || "SPECTATOR".equals(snap.gamemode)) return;

        long dtMs = snap.capturedAt - prev.capturedAt;
        // Guards the division below against zero and ignores snapshots not newer than the previous
        // one.
        if (dtMs <= 0) return;

        double dtSec = dtMs / 1000.0;
        double dx    = snap.x - prev.x;
        double dz    = snap.z - prev.z;
        // Example: 30 blocks covered in 2 s gives 15 blocks/s, above 12, so SPEED fires unless the
        // player is flying or gliding.
        double hSpeed = Math.sqrt(dx * dx + dz * dz) / dtSec;

        if (hSpeed > MAX_NORMAL_SPEED_BPS && !snap.flying && !snap.gliding) {
            flag(snap, "SPEED", AntiCheatAlert.Severity.MEDIUM, hSpeed,
                "horizontal=" + String.format("%.1f", hSpeed) + "bps");
        }

        double dy = snap.y - prev.y;
        // Only upward change counts; a fall of any height gives a negative dy and never flags.
        if (dy > MAX_VERTICAL_CHANGE && !snap.flying && !snap.gliding) {
            flag(snap, "HIGH_JUMP", AntiCheatAlert.Severity.MEDIUM, dy,
                "dy=" + String.format("%.1f", dy));
        }

        // Checked independently of movement, so one snapshot can raise SPEED, HIGH_JUMP and
        // HIGH_PING together, each with its own cooldown.
        if (snap.ping > 500) {
            flag(snap, "HIGH_PING", AntiCheatAlert.Severity.LOW, snap.ping,
                "ping=" + snap.ping + "ms");
        }
    }

    /**
     * Clean up in-memory data when a player disconnects.
     */
    public void onPlayerQuit(UUID uuid) {
        lastSnapshots.remove(uuid);
        // Cooldown keys are (uuid, check) pairs — remove all entries for this player
        alertCooldowns.keySet().removeIf(key -> key.startsWith(uuid.toString() + ":"));
    }

    // ── Private ───────────────────────────────────────────────────────────────

    private void flag(PlayerSnapshot snap, String check,
                      AntiCheatAlert.Severity severity, double vl, String meta) {
        long now = System.currentTimeMillis();
        String cooldownKey = snap.uuid + ":" + check;

        // Suppress repeated alerts for the same (player, check) within 10 seconds
        Long previous = alertCooldowns.put(cooldownKey, now);
        // The put above has already stored now, so a suppressed alert still restarts the window; a
        // check firing every few seconds stays silent until it pauses for 10 s.
        if (previous != null && (now - previous) < 10_000L) return;

        // Prune stale cooldown entries (cheap periodic cleanup)
        alertCooldowns.entrySet().removeIf(e -> (now - e.getValue()) > 60_000L);

        AntiCheatAlert alert = new AntiCheatAlert(
            now,
            snap.uuid,
            snap.name,
            "Internal",
            check,
            severity,
            vl,
            snap.worldName,
            snap.x, snap.y, snap.z,
            meta
        );
        alerts.addFirst(alert);
        while (alerts.size() > MAX_ALERTS) alerts.removeLast();

        // Runs synchronously on the thread that called analyze, after the alert is already in the
        // deque.
        if (onAlert != null) onAlert.accept(alert);
    }
}
