/*
 * Captures a player's inventory, with the ender chest when asked, through the injected
 * InventorySerializer on the main thread, and stamps it with the player's current world and the
 * capture time; off-thread calls and any throwable become error results.
 */
package com.zallara.watchmap.snapshot;

import com.zallara.watchmap.players.InventorySerializer;
import com.zallara.watchmap.players.InventorySnapshot;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class InventorySnapshotCapture {
    private final InventorySerializer serializer;
    public InventorySnapshotCapture(InventorySerializer serializer) { this.serializer = serializer; }
    public SnapshotResult<InventorySafeSnapshot> capture(Player player, boolean enderChest) {
        if (!Bukkit.isPrimaryThread()) return SnapshotResult.error("Inventory snapshots must be captured on the main thread");
        // A throwable without a message gives an error result whose error text is null; success()
        // is still false because the snapshot is null.
        try { return SnapshotResult.ok(new InventorySafeSnapshot(player.getWorld().getName(), System.currentTimeMillis(), serializer.capture(player, enderChest))); } catch (Throwable t) { return SnapshotResult.error(t.getMessage()); }
    }
    public record InventorySafeSnapshot(String worldName, long capturedAt, InventorySnapshot inventory) implements SafeSnapshot {}
}
