/*
 * Reads the plugin's YAML configuration through Bukkit into one immutable PluginConfig snapshot
 * and hands that snapshot to the rest of the plugin. load() must run before get() returns
 * anything. It reloads the file from disk, writes the bundled default file if none exists, reads
 * every key with a literal fallback, and then swaps the new snapshot into a volatile field. Code
 * that holds an older snapshot keeps seeing its values, and only a later get() sees a reload.
 * After each load, a framed warning is logged when the web bind address is exactly 0.0.0.0.
 */
package com.zallara.watchmap.config;

import com.zallara.watchmap.SNKAWatchMapPlugin;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigManager {

    /**
     * Owning plugin, which supplies the Bukkit configuration, the default-config resource and the
     * logger used for the bind-address warning.
     */
    private final SNKAWatchMapPlugin plugin;
    /**
     * Replaced whole on each load and never mutated. It is volatile so that a thread calling get()
     * after a reload sees the new reference. It is null until load() first runs.
     */
    private volatile PluginConfig config;

    public ConfigManager(SNKAWatchMapPlugin plugin) { this.plugin = plugin; }

    /**
     * Can be called again to reload. The new PluginConfig replaces the old one only after every
     * key has been read, so readers never see a mix of old and new values.
     */
    public void load() {
        plugin.reloadConfig();
        // saveDefaultConfig writes the config.yml bundled in the plugin jar only when no file
        // exists yet, so an edited file on disk is left untouched.
        plugin.saveDefaultConfig();
        // Returns the configuration that reloadConfig just loaded.
        FileConfiguration c = plugin.getConfig();

        // Arguments are positional and must follow PluginConfig's constructor order exactly. Many
        // neighbours share a type, so a swap still compiles. Each getter returns its second
        // argument when the key is absent or holds the wrong type; for example, a port written as
        // "abc" yields 8127. No range checks are applied, so values such as min-y above max-y pass
        // through as written.
        this.config = new PluginConfig(
            // plugin
            c.getBoolean("plugin.debug", false),
            c.getString ("plugin.language", "en"),
            // web
            c.getBoolean("web.enabled", true),
            c.getString ("web.bind-address", "0.0.0.0"),
            c.getInt    ("web.port", 8127),
            c.getString ("web.public-url", ""),
            c.getBoolean("web.require-login", true),
            c.getBoolean("web.setup-token-enabled", true),
            c.getInt    ("web.session-timeout-minutes", 120),
            c.getBoolean("web.websocket-enabled", true),
            c.getBoolean("web.cors-enabled", false),
            c.getInt    ("web.max-websocket-clients", 20),
            // security
            c.getInt    ("security.bcrypt-cost", 12),
            c.getInt    ("security.rate-limit-login-attempts", 5),
            c.getInt    ("security.rate-limit-window-seconds", 60),
            c.getBoolean("security.audit-log-enabled", true),
            c.getBoolean("security.expose-player-ip", false),
            c.getString ("security.default-admin-username", "admin"),
            c.getString ("security.default-admin-password", "123456"),
            // map
            c.getBoolean("map.enabled", true),
            c.getString ("map.default-mode", "surface"),
            c.getInt    ("map.tile-size", 128),
            c.getInt    ("map.chunks-per-tile", 1),
            c.getInt    ("map.render-interval-ticks", 10),
            c.getInt    ("map.max-render-jobs-per-tick", 3),
            c.getInt    ("map.max-render-threads", 2),
            c.getBoolean("map.cache-enabled", true),
            c.getString ("map.cache-folder", "tiles"),
            c.getBoolean("map.update-on-block-change", true),
            c.getBoolean("map.full-render-on-startup", false),
            c.getLong   ("map.dirty-debounce-ms", 1000L),
            // underground
            c.getBoolean("underground.enabled", false),
            c.getBoolean("underground.show-ores", false),
            c.getBoolean("underground.show-containers", false),
            c.getBoolean("underground.require-admin-role", true),
            c.getInt    ("underground.min-y", -64),
            c.getInt    ("underground.max-y", 64),
            // players
            c.getBoolean("players.enabled", true),
            c.getInt    ("players.update-interval-ticks", 10),
            c.getDouble ("players.movement-threshold-blocks", 0.25),
            c.getBoolean("players.send-health", true),
            c.getBoolean("players.send-inventory-preview", false),
            c.getBoolean("players.store-history", true),
            c.getInt    ("players.history-interval-seconds", 5),
            c.getInt    ("players.history-retention-hours", 24),
            // inventory
            c.getBoolean("inventory.enabled", true),
            c.getBoolean("inventory.show-ender-chest", true),
            c.getBoolean("inventory.allow-editing", false),
            c.getBoolean("inventory.include-nbt-summary", false),
            c.getInt    ("inventory.max-lore-lines", 8),
            // anticheat
            c.getBoolean("anticheat.enabled", true),
            c.getBoolean("anticheat.grim.enabled", true),
            c.getBoolean("anticheat.grim.required", false),
            c.getBoolean("anticheat.internal-signals.enabled", true),
            c.getBoolean("anticheat.internal-signals.auto-punish", false),
            c.getInt    ("anticheat.alert-retention-hours", 48),
            // performance
            c.getDouble ("performance.hard-disable-render-tps", 16.0),
            c.getDouble ("performance.slow-render-tps", 17.5),
            c.getInt    ("performance.max-api-requests-per-minute", 300),
            c.getInt    ("performance.max-render-queue-size", 256),
            c.getInt    ("performance.max-render-jobs-in-flight", 4),
            c.getInt    ("performance.max-tile-auto-renders-per-minute", 120),
            c.getBoolean("performance.auto-render-missing-tiles", true),
            c.getDouble ("performance.min-tile-auto-render-tps", 16.0),
            c.getLong   ("performance.low-memory-pause-render-mb", 64L)
        );

        if ("0.0.0.0".equals(config.bindAddress)) {
            // The notice is logged as five separate warning records: a top line, three text lines
            // and a bottom line.
            plugin.getLogger().warning("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
            plugin.getLogger().warning("║  WARNING: web.bind-address is set to 0.0.0.0             ║");
            plugin.getLogger().warning("║  The dashboard is accessible from the public internet!   ║");
            plugin.getLogger().warning("║  Change to 127.0.0.1 unless you use a reverse proxy.     ║");
            plugin.getLogger().warning("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        }
    }

    /**
     * Returns the current snapshot without copying it, or null if load() has not run. A caller
     * that needs consistent values across several fields should call get() once and keep the
     * reference.
     */
    public PluginConfig get() { return config; }
}
