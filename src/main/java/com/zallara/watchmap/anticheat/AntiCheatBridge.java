package com.zallara.watchmap.anticheat;

import java.util.List;
import java.util.UUID;

/**
 * Abstraction over different anti-cheat providers.
 *
 * Implementations: GrimBridge (GrimAC), InternalSignalMonitor (own checks).
 */
public interface AntiCheatBridge {

    /** Start listening. */
    void start();

    /** Stop listeners and release resources. */
    void stop();

    /** True if this provider is active and working. */
    boolean isAvailable();

    /** Human-readable name of the provider (e.g. "GrimAC", "Internal"). */
    String getProviderName();

    /**
     * Alerts for a specific player within the current retention window.
     * May be empty but never null.
     */
    List<AntiCheatAlert> getRecentAlerts(UUID uuid);

    /**
     * All alerts within the current retention window.
     */
    List<AntiCheatAlert> getAllRecentAlerts();
}
