/*
 * Wraps PlayerSnapshot.capture for a player and group in a SafeSnapshot on the main thread,
 * turning off-thread calls and thrown errors into error results.
 */
package com.zallara.watchmap.snapshot;

import com.zallara.watchmap.players.PlayerSnapshot;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlayerSnapshotCapture {
    public SnapshotResult<PlayerSafeSnapshot> capture(Player player, String group) {
        if (!Bukkit.isPrimaryThread()) return SnapshotResult.error("Player snapshots must be captured on the main thread");
        try { return SnapshotResult.ok(new PlayerSafeSnapshot(PlayerSnapshot.capture(player, group))); } catch (Throwable t) { return SnapshotResult.error(t.getMessage()); }
    }
    /**
     * World name and capture time are read from the wrapped PlayerSnapshot's fields, so nothing is
     * copied or timed a second time here.
     */
    public record PlayerSafeSnapshot(PlayerSnapshot delegate) implements SafeSnapshot {
        @Override public String worldName() { return delegate.worldName; }
        @Override public long capturedAt() { return delegate.capturedAt; }
    }
}
