package com.zallara.watchmap.anticheat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Listens for GrimAC FlagEvent via reflection – no compile-time dependency on GrimAC.
 *
 * Registration is deferred to start() so the FlagEvent class is only referenced
 * after the GrimAC plugin has loaded. If the class is absent, a warning is logged
 * and no hard failure occurs.
 *
 * FlagEvent methods used:
 *   getPlayer()    → org.bukkit.entity.Player
 *   getCheckName() → String
 *   getVl() or getViolationLevel() → number
 */
public final class GrimBridge implements AntiCheatBridge {

    private final Plugin         plugin;
    private final Logger         logger;
    private final int            retentionHours;

    private volatile boolean     available = false;
    /**
     * Newest alert at the head; addAlert trims from the tail, so the oldest are dropped first.
     */
    private final Deque<AntiCheatAlert> alerts = new ConcurrentLinkedDeque<>();

    /**
     * Hard cap independent of retentionHours; under heavy flagging, alerts can drop out before the
     * retention window expires.
     */
    private static final int MAX_ALERTS = 2000;

    public GrimBridge(Plugin plugin, Logger logger, int retentionHours) {
        this.plugin         = plugin;
        this.logger         = logger;
        this.retentionHours = retentionHours;
    }

    // ── AntiCheatBridge ───────────────────────────────────────────────────────

    @Override
    public void start() {
        Plugin grim = Bukkit.getPluginManager().getPlugin("GrimAC");
        if (grim == null || !grim.isEnabled()) {
            logger.info("[AntiCheat] GrimAC not found — integration disabled.");
            return;
        }
        try {
            // Looked up by name only after GrimAC is confirmed enabled, so this class loads
            // without GrimAC on the classpath.
            Class<?> flagEventClass = Class.forName("ac.grim.grimac.events.FlagEvent");
            GrimListener listener   = new GrimListener(flagEventClass);
            // Registered for the FlagEvent class itself: the server refuses an @EventHandler that
            // takes the base Event, which has no handler list of its own.
            Bukkit.getPluginManager().registerEvent(flagEventClass.asSubclass(Event.class), listener,
                    EventPriority.NORMAL, (l, event) -> listener.onFlag(event), plugin);
            // Set only after registration succeeds; any failure above leaves the bridge reporting
            // unavailable.
            available = true;
            logger.info("[AntiCheat] GrimAC integration enabled (" + grim.getDescription().getVersion() + ").");
        } catch (ClassNotFoundException e) {
            logger.warning("[AntiCheat] GrimAC found but FlagEvent class not available — integration skipped.");
        } catch (Exception e) {
            logger.warning("[AntiCheat] GrimAC integration failed: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isAvailable() { return available; }

    @Override
    public String getProviderName() { return "GrimAC"; }

    @Override
    public List<AntiCheatAlert> getRecentAlerts(UUID uuid) {
        // The long literal keeps the product in long arithmetic; 24 hours puts the cutoff 86,400,000
        // ms before now. Alerts exactly at the cutoff are kept.
        long cutoff = System.currentTimeMillis() - retentionHours * 3_600_000L;
        List<AntiCheatAlert> result = new ArrayList<>();
        for (AntiCheatAlert a : alerts) {
            if (a.timestamp >= cutoff && a.playerUuid.equals(uuid))
                result.add(a);
        }
        return result;
    }

    @Override
    public List<AntiCheatAlert> getAllRecentAlerts() {
        long cutoff = System.currentTimeMillis() - retentionHours * 3_600_000L;
        List<AntiCheatAlert> result = new ArrayList<>();
        for (AntiCheatAlert a : alerts) {
            if (a.timestamp >= cutoff) result.add(a);
        }
        return result;
    }

    // ── Private ───────────────────────────────────────────────────────────────

    /** Called from the GrimListener inner class to store a new alert. */
    void addAlert(AntiCheatAlert alert) {
        alerts.addFirst(alert);
        while (alerts.size() > MAX_ALERTS) alerts.removeLast();
    }

    // ── Inner listener ────────────────────────────────────────────────────────

    private class GrimListener implements Listener {

        private final Class<?>  flagEventClass;
        private Method          getPlayerMethod;
        private Method          getCheckNameMethod;
        private Method          getViolationLevelMethod;

        GrimListener(Class<?> flagEventClass) {
            this.flagEventClass = flagEventClass;
            try {
                this.getPlayerMethod    = flagEventClass.getMethod("getPlayer");
                this.getCheckNameMethod = flagEventClass.getMethod("getCheckName");
                // Prefer getVl(), fall back to getViolationLevel()
                try {
                    // If neither getVl nor getViolationLevel exists, the outer catch runs with
                    // this field still null, and onFlag keeps its default vl of 1.0.
                    this.getViolationLevelMethod = flagEventClass.getMethod("getVl");
                } catch (NoSuchMethodException e) {
                    this.getViolationLevelMethod = flagEventClass.getMethod("getViolationLevel");
                }
            } catch (Exception e) {
                logger.warning("[GrimBridge] Could not bind FlagEvent methods: " + e.getMessage());
            }
        }

        public void onFlag(Event event) {
            // Only FlagEvents are delivered here; the check keeps any other event out.
            if (!flagEventClass.isInstance(event)) return;
            try {
                Player player     = (Player) getPlayerMethod.invoke(event);
                String checkName  = (String) getCheckNameMethod.invoke(event);
                // Default when no violation-level method is bound or it returns a non-number; 1.0
                // maps to LOW.
                double vl         = 1.0;
                if (getViolationLevelMethod != null) {
                    Object vlObj = getViolationLevelMethod.invoke(event);
                    if (vlObj instanceof Number n) vl = n.doubleValue();
                }

                AntiCheatAlert.Severity severity = vlToSeverity(vl);

                AntiCheatAlert alert = new AntiCheatAlert(
                    System.currentTimeMillis(),
                    player.getUniqueId(),
                    player.getName(),
                    "GrimAC",
                    checkName,
                    severity,
                    vl,
                    player.getWorld().getName(),
                    player.getX(), player.getY(), player.getZ(),
                    null
                );
                addAlert(alert);
            } catch (Exception ignored) {
                // Individual event errors must not crash the listener
            }
        }
    }

    /**
     * Lower bounds are inclusive: 4.9 gives LOW, 5 gives MEDIUM, 10 gives HIGH, 20 and above give
     * CRITICAL.
     */
    private static AntiCheatAlert.Severity vlToSeverity(double vl) {
        if (vl >= 20) return AntiCheatAlert.Severity.CRITICAL;
        if (vl >= 10) return AntiCheatAlert.Severity.HIGH;
        if (vl >= 5)  return AntiCheatAlert.Severity.MEDIUM;
        return AntiCheatAlert.Severity.LOW;
    }
}
