/*
 * Turns Bukkit server events into calls on the plugin's player, map and dashboard services. Join
 * and quit events update the player tracker and, when a WebSocket hub exists, broadcast join and
 * quit messages. Quit also clears per-player state in the action service and the internal signal
 * monitor. Movement is cancelled for frozen players whenever it would change the block they stand
 * in. Block-changing events are reduced to world and chunk coordinates and handed to the map
 * manager as dirty chunks, so only those areas are re-rendered.
 */
package com.zallara.watchmap;

import com.zallara.watchmap.anticheat.InternalSignalMonitor;
import com.zallara.watchmap.map.MapManager;
import com.zallara.watchmap.players.PlayerActionService;
import com.zallara.watchmap.players.PlayerSnapshot;
import com.zallara.watchmap.players.PlayerTracker;
import com.zallara.watchmap.util.LocationUtil;
import com.zallara.watchmap.web.WebSocketHub;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Central Bukkit event listener.
 * All handlers run on the main thread; no blocking I/O is performed here.
 */
public final class EventListener implements Listener {

    private final PlayerTracker playerTracker;
    private final PlayerActionService actionService;
    private final MapManager mapManager;
    /**
     * Null when the web layer is disabled; every use below checks for null first.
     */
    private final WebSocketHub wsHub;
    /**
     * Null unless anti-cheat and internal signals are both enabled; checked before each call.
     */
    private final InternalSignalMonitor internalMonitor;

    public EventListener(PlayerTracker playerTracker,
                          PlayerActionService actionService,
                          MapManager mapManager,
                          WebSocketHub wsHub,
                          InternalSignalMonitor internalMonitor) {
        this.playerTracker   = playerTracker;
        this.actionService   = actionService;
        this.mapManager      = mapManager;
        this.wsHub           = wsHub;
        this.internalMonitor = internalMonitor;
    }

    // -------------------------------------------------------------------------
    // Player lifecycle
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Runs before the snapshot lookup so the tracker has recorded the joining player; if the
        // lookup still returns null, no join broadcast is sent.
        playerTracker.onPlayerJoin(event.getPlayer());
        if (wsHub != null) {
            PlayerSnapshot snap = playerTracker.getSnapshot(event.getPlayer().getUniqueId());
            if (snap != null) wsHub.broadcastPlayerJoin(snap);
        }
    }

    /**
     * No ignoreCancelled here because a quit cannot be cancelled; MONITOR priority makes this
     * cleanup run after other plugins' handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Every per-player store is cleared by UUID; the player name is sent with the quit
        // broadcast as well.
        playerTracker.onPlayerQuit(player.getUniqueId());
        actionService.onPlayerQuit(player.getUniqueId());
        if (internalMonitor != null) internalMonitor.onPlayerQuit(player.getUniqueId());
        if (wsHub != null) wsHub.broadcastPlayerQuit(player.getUniqueId(), player.getName());
    }

    // -------------------------------------------------------------------------
    // Freeze enforcement
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // HIGHEST priority decides the cancellation before MONITOR listeners see the event, and
        // ignoreCancelled skips moves that are already blocked.
        if (actionService == null) return;
        if (actionService.isFrozen(event.getPlayer().getUniqueId())) {
            // getTo can be null for this event; with nothing to compare, the move is left alone.
            if (event.getTo() == null) return;
            // Comparing blocks rather than exact locations lets a frozen player turn their head
            // and shift within one block. For example, x 10.2 to 10.8 stays in block 10 and is
            // allowed, but 10.8 to 11.1 is cancelled.
            if (!event.getFrom().getBlock().equals(event.getTo().getBlock())) {
                event.setCancelled(true);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Block change tracking for incremental rendering
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent e) { markDirty(e.getBlock()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) { markDirty(e.getBlock()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent e) { markDirty(e.getBlock()); }

    /**
     * Explosions affect many blocks, so they go through the de-duplicating batch path instead of
     * one markDirty call per block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) { markDirtyBlocks(e.blockList()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) { markDirtyBlocks(e.blockList()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent e) { markDirty(e.getBlock()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent e) {
        // Same chunk de-duplication and 256-chunk cap as markDirtyBlocks, but each BlockState is
        // first resolved to its block.
        if (mapManager == null) return;
        java.util.Set<String> seen = new java.util.HashSet<>();
        int marked = 0;
        for (org.bukkit.block.BlockState bs : e.getBlocks()) {
            org.bukkit.block.Block block = bs.getBlock();
            int cx = LocationUtil.chunkX(block.getX());
            int cz = LocationUtil.chunkZ(block.getZ());
            String key = block.getWorld().getName() + ":" + cx + ":" + cz;
            if (!seen.add(key)) continue;
            mapManager.markDirty(block.getWorld().getName(), cx, cz);
            if (++marked >= 256) break;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent e) {
        if (mapManager == null) return;
        // Signal the map scheduler to start processing this world's chunks
        org.bukkit.Location spawn = e.getWorld().getSpawnLocation();
        // Only the chunk containing the world's spawn point is marked.
        mapManager.markDirty(e.getWorld().getName(),
                LocationUtil.chunkX(spawn.getBlockX()),
                LocationUtil.chunkZ(spawn.getBlockZ()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent e) {
    }

    /**
     * Maps one changed block to its chunk and marks it. Repeated marks of the same chunk from
     * separate events are not de-duplicated here.
     */
    private void markDirty(org.bukkit.block.Block block) {
        if (mapManager == null) return;
        int cx = LocationUtil.chunkX(block.getX());
        int cz = LocationUtil.chunkZ(block.getZ());
        mapManager.markDirty(block.getWorld().getName(), cx, cz);
    }

    /**
     * Marks each distinct chunk touched by the blocks at most once, using a world:cx:cz string as
     * the set key. For example, 300 blocks spread over 3 chunks produce 3 markDirty calls. Chunks
     * beyond the 256th distinct one are not marked.
     */
    private void markDirtyBlocks(Iterable<org.bukkit.block.Block> blocks) {
        if (mapManager == null) return;
        java.util.Set<String> seen = new java.util.HashSet<>();
        int marked = 0;
        for (org.bukkit.block.Block block : blocks) {
            int cx = LocationUtil.chunkX(block.getX());
            int cz = LocationUtil.chunkZ(block.getZ());
            String key = block.getWorld().getName() + ":" + cx + ":" + cz;
            // add returns false for a chunk already seen, so that chunk is skipped without
            // counting toward the cap.
            if (!seen.add(key)) continue;
            mapManager.markDirty(block.getWorld().getName(), cx, cz);
            // The pre-increment counts this chunk before the check, so the 256th distinct chunk is
            // still marked and then the loop ends.
            if (++marked >= 256) break;
        }
    }
}
