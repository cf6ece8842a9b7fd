/*
 * Keeps the latest PlayerSnapshot for each online player in a concurrent map, refreshing it on a
 * repeating task and on join and dropping it on quit. Each capture pass compares the new snapshot
 * with the one it replaces and passes it to the onUpdate callback only when something notable
 * changed. A second, optional task copies all current snapshots into the history repository on its
 * own interval. start schedules both tasks and stop cancels them; groups come from a nested helper
 * that reaches LuckPerms by reflection.
 */
package com.zallara.watchmap.players;

import com.google.gson.JsonArray;
import com.zallara.watchmap.config.PluginConfig;
import com.zallara.watchmap.performance.PerformanceManager;
import com.zallara.watchmap.storage.PlayerHistoryRepository;
import com.zallara.watchmap.util.SchedulerUtil;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages player state snapshots and fires update events when state changes.
 *
 *  - Full snapshot every {@code updateIntervalTicks} (at least 20 ticks).
 *  - History DB write every {@code historyIntervalSeconds}.
 *  - Delta logic: only broadcast if meaningful change (movement > threshold, health change, etc.)
 */
public final class PlayerTracker {

    private final Plugin plugin;
    private final PluginConfig config;
    private final PlayerHistoryRepository historyRepo;
    private final LuckPermsHelper lpHelper;
    private final Logger logger;
    private final PerformanceManager performanceManager;

    /** Current snapshot per player. ConcurrentHashMap: read from multiple threads. */
    private final ConcurrentHashMap<UUID, PlayerSnapshot> snapshots = new ConcurrentHashMap<>();
    /** Optional callback fired when a player's snapshot changes. */
    private volatile Consumer<PlayerSnapshot> onUpdate;

    private BukkitTask snapshotTask;
    private BukkitTask historyTask;

    private long lastHistoryMs = 0;

    public PlayerTracker(Plugin plugin, PluginConfig config,
                         PlayerHistoryRepository historyRepo, Logger logger,
                         PerformanceManager performanceManager) {
        this.plugin        = plugin;
        this.config        = config;
        this.historyRepo   = historyRepo;
        // The helper is created here, so whether LuckPerms is found is decided once, when the
        // tracker is constructed.
        this.lpHelper      = new LuckPermsHelper();
        this.logger        = logger;
        this.performanceManager = performanceManager;
    }

    public void start() {
        // With tracking disabled no task is scheduled and both task fields stay null, which stop
        // tolerates because it null-checks them.
        if (!config.playersEnabled) {
            logger.info("[Players] Player tracking is disabled in config.");
            return;
        }

        // Snapshot capture
        int interval = Math.max(20, config.updateIntervalTicks); // min 1 second
        // The interval is clamped to at least 20 ticks, e.g. a configured 5 becomes 20 while 40
        // stays 40; the same value serves as initial delay and period.
        snapshotTask = SchedulerUtil.repeat(plugin, interval, interval, this::captureAll);

        // History write, separate interval
        if (config.storeHistory) {
            // Converts seconds to ticks at 20 per second, e.g. 60 seconds gives 1200 ticks; the
            // long literal keeps the multiplication in long arithmetic.
            long histTicks = config.historyIntervalSeconds * 20L;
            historyTask = SchedulerUtil.repeat(plugin, histTicks, histTicks, this::persistHistory);
        }
    }

    public void stop() {
        if (snapshotTask != null) snapshotTask.cancel();
        if (historyTask  != null) historyTask.cancel();
    }

    // -------------------------------------------------------------------------
    // Capture
    // -------------------------------------------------------------------------

    private void captureAll() {
        long started = System.nanoTime();
        double threshold = config.movementThreshold;
        // The finally block records the pass duration even if a capture or the callback throws.
        try {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The previous snapshot must be read before the put below replaces it; reading it
                // afterwards would compare the new snapshot with itself and suppress every change.
                PlayerSnapshot prev = snapshots.get(player.getUniqueId());
                PlayerSnapshot snap = PlayerSnapshot.capture(player, lpHelper.getGroup(player));
                snapshots.put(snap.uuid, snap);

                // Delta: only emit if player moved beyond threshold or state changed
                if (shouldBroadcast(prev, snap, threshold)) {
                    // With no callback set, snapshots are still stored, just not passed on.
                    if (onUpdate != null) onUpdate.accept(snap);
                }
            }
        } finally {
            performanceManager.recordTiming("playerSnapshotCapture", System.nanoTime() - started);
        }
    }

    /**
     * Checks run in order, and the first hit returns true; a missing prev always broadcasts. prev
     * is the snapshot from the preceding pass or join, so movement and the time gap are measured
     * against that capture, not against the last broadcast.
     */
    private boolean shouldBroadcast(PlayerSnapshot prev, PlayerSnapshot snap, double moveThreshold) {
        if (prev == null) return true;
        if (distanceMoved(prev, snap) >= moveThreshold) return true;
        // Health counts from half a point, e.g. 20.0 to 19.5 broadcasts but 20.0 to 19.7 does not.
        if (Math.abs(prev.health - snap.health) >= 0.5) return true;
        if (prev.foodLevel != snap.foodLevel) return true;
        if (prev.armorPoints != snap.armorPoints) return true;
        // Ping needs a 50 ms swing, e.g. 40 to 95 broadcasts while 40 to 80 does not.
        if (Math.abs(prev.ping - snap.ping) >= 50) return true;
        if (!prev.gamemode.equals(snap.gamemode)) return true;
        if (prev.sneaking != snap.sneaking || prev.sprinting != snap.sprinting
            || prev.flying != snap.flying || prev.gliding != snap.gliding
            || prev.swimming != snap.swimming || prev.inVehicle != snap.inVehicle) return true;
        // Broadcast when the previous snapshot is at least 5 seconds older
        return (snap.capturedAt - prev.capturedAt) >= 5000;
    }

    /**
     * Straight-line distance in three dimensions, e.g. from (0, 64, 0) to (3, 64, 4) gives sqrt(9
     * + 0 + 16) = 5.
     */
    private double distanceMoved(PlayerSnapshot a, PlayerSnapshot b) {
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    // -------------------------------------------------------------------------
    // History persistence
    // -------------------------------------------------------------------------

    private void persistHistory() {
        // Copy snapshot refs; data is already built
        List<PlayerSnapshot> batch = List.copyOf(snapshots.values());
        // Writes one row per player in the copied list, whether or not that player changed; joins
        // or quits during the loop do not alter this batch.
        for (PlayerSnapshot snap : batch) {
            historyRepo.insert(
                snap.capturedAt, snap.uuid, snap.name, snap.worldName,
                snap.x, snap.y, snap.z, snap.yaw, snap.pitch,
                snap.ping, snap.health, snap.gamemode
            );
        }
    }

    // -------------------------------------------------------------------------
    // Event hooks (join/quit)
    // -------------------------------------------------------------------------

    /**
     * Called when a player joins. Creates initial snapshot.
     */
    public void onPlayerJoin(Player player) {
        if (!config.playersEnabled) return;
        // No onUpdate call happens here, so the first capture pass after a join compares against
        // this snapshot instead of taking the missing-prev branch.
        PlayerSnapshot snap = PlayerSnapshot.capture(player, lpHelper.getGroup(player));
        snapshots.put(snap.uuid, snap);
    }

    /**
     * Called when a player quits. Removes snapshot.
     */
    public void onPlayerQuit(UUID uuid) {
        snapshots.remove(uuid);
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public PlayerSnapshot getSnapshot(UUID uuid) { return snapshots.get(uuid); }
    /**
     * Returns the map's live values view, not a copy, so callers see later puts and removals.
     */
    public Collection<PlayerSnapshot> getAllSnapshots() { return snapshots.values(); }
    public JsonArray getAllAsJson() {
        JsonArray arr = new JsonArray();
        for (PlayerSnapshot snap : snapshots.values()) arr.add(snap.toJson());
        return arr;
    }
    public void setOnUpdate(Consumer<PlayerSnapshot> callback) { this.onUpdate = callback; }

    // -------------------------------------------------------------------------
    // LuckPerms integration (optional reflection to avoid hard dependency)
    // -------------------------------------------------------------------------

    /**
     * Lightweight LuckPerms group lookup using reflection.
     * Returns null if LuckPerms is not present.
     */
    private static class LuckPermsHelper {

        private final boolean available;
        /**
         * Held as Object and called by reflection, so the class needs no LuckPerms API types at
         * compile time.
         */
        private final Object adapter; // LuckPerms PlayerAdapter<Player>

        // Cache group lookups (30s TTL)
        private final ConcurrentHashMap<UUID, GroupCache> cache = new ConcurrentHashMap<>();

        LuckPermsHelper() {
            boolean ok = false;
            Object foundAdapter = null;
            try {
                // Any failure in these three reflective steps, including a missing class, leaves
                // available false and adapter null, and getGroup then returns null on every call.
                Class<?> lpProvider = Class.forName("net.luckperms.api.LuckPermsProvider");
                Object api = lpProvider.getMethod("get").invoke(null);
                foundAdapter = api.getClass().getMethod("getPlayerAdapter", Class.class).invoke(api, Player.class);
                ok = true;
            } catch (Exception ignored) {}
            available = ok;
            adapter = foundAdapter;
        }

        String getGroup(Player player) {
            if (!available) return null;
            long now = System.currentTimeMillis();
            GroupCache cached = cache.get(player.getUniqueId());
            // A cached entry is used until 30 seconds after it was stored, and a cached null group
            // is also returned from here.
            if (cached != null && cached.expiresAt > now) return cached.group;
            try {
                // getUser is looked up with an Object parameter, which matches a generic parameter
                // after type erasure.
                Object user = adapter.getClass().getMethod("getUser", Object.class)
                    .invoke(adapter, player);
                // A null user returns null without caching, so the next call tries the lookup
                // again.
                if (user == null) return null;
                Object primaryGroup = user.getClass().getMethod("getPrimaryGroup").invoke(user);
                String group = primaryGroup != null ? primaryGroup.toString() : null;
                cache.put(player.getUniqueId(), new GroupCache(group, now + 30_000L));
                return group;
            } catch (Exception e) {
                return null;
            }
        }

        private record GroupCache(String group, long expiresAt) {}
    }
}
