package com.zallara.watchmap.players;

import com.zallara.watchmap.security.AuditLogger;
import com.zallara.watchmap.util.SchedulerUtil;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Player action service.
 *
 *  - All actions are explicit, enumerated operations.
 *  - All actions are audit-logged.
 */
public final class PlayerActionService {

    private final Plugin plugin;
    private final AuditLogger auditLogger;
    /** UUIDs of players currently frozen by an admin. */
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();

    public PlayerActionService(Plugin plugin, AuditLogger auditLogger) {
        this.plugin = plugin;
        this.auditLogger = auditLogger;
    }

    // -------------------------------------------------------------------------
    // Teleport
    // -------------------------------------------------------------------------

    /**
     * Teleports the admin's character to the target player's location.
     *
     * @param adminName  dashboard admin's username (for audit)
     * @param targetUuid target player's UUID
     */
    public void teleportAdminToPlayer(String adminName, UUID targetUuid) {
        // Lookup and teleport run on the main thread. If the target is offline, nothing happens
        // and no audit entry is written.
        SchedulerUtil.runOnMain(plugin, () -> {
            Player target = Bukkit.getPlayer(targetUuid);
            if (target == null) return;

            // Name, world and coordinates are copied into locals so the async audit task never
            // reads the Player off the main thread.
            String targetName = target.getName();
            String world = target.getWorld().getName();
            double x = target.getX(), y = target.getY(), z = target.getZ();

            // Run audit async
            SchedulerUtil.runAsync(plugin, () ->
                auditLogger.teleportAction(adminName, targetName, world, x, y, z));

            // Find the admin's in-game presence by matching the operator name,
            // with a fallback to the first online operator.
            Player adminPlayer = null;
            // Only ops are considered. An op whose name matches adminName ignoring case wins and
            // ends the loop. Otherwise the first op seen is kept. With no op online there is no
            // teleport, but the audit entry is already scheduled.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.isOp()) continue;
                if (p.getName().equalsIgnoreCase(adminName)) {
                    adminPlayer = p;
                    break;
                }
                if (adminPlayer == null) adminPlayer = p;
            }

            if (adminPlayer != null) {
                adminPlayer.teleport(target.getLocation());
            }
        });
    }

    // -------------------------------------------------------------------------
    // Message
    // -------------------------------------------------------------------------

    /**
     * Sends a plain message to the target player.
     */
    public boolean sendMessage(String adminName, UUID targetUuid, String message) {
        // Rejects null, blank or over-256-character messages before anything is scheduled. true
        // only means the message was queued; an offline target receives nothing.
        if (message == null || message.isBlank() || message.length() > 256) return false;

        SchedulerUtil.runOnMain(plugin, () -> {
            Player target = Bukkit.getPlayer(targetUuid);
            if (target == null) return;

            // Section-sign colour codes make the tag red and the text white.
            target.sendMessage("§c[Admin] §f" + message);

            String targetName = target.getName();
            SchedulerUtil.runAsync(plugin, () ->
                auditLogger.messageAction(adminName, targetName, message));
        });
        return true;
    }

    // -------------------------------------------------------------------------
    // Freeze / Unfreeze
    // -------------------------------------------------------------------------

    /**
     * Toggles freeze state.
     *
     * @return true if now frozen, false if unfrozen
     */
    public boolean toggleFreeze(String adminName, UUID targetUuid) {
        // The set is the only freeze state kept here. Toggling it is the whole effect apart from
        // the chat notice.
        if (frozenPlayers.contains(targetUuid)) {
            frozenPlayers.remove(targetUuid);
            // Unfreeze
            SchedulerUtil.runOnMain(plugin, () -> {
                Player p = Bukkit.getPlayer(targetUuid);
                if (p != null) p.sendMessage("§aYou have been unfrozen by an admin.");
            });
            // Unlike teleport and message, freeze audits run synchronously on the calling thread
            // and are written even if the target is offline.
            auditLogger.log(adminName, "UNFREEZE", targetUuid.toString());
            return false;
        } else {
            frozenPlayers.add(targetUuid);
            // Freeze
            SchedulerUtil.runOnMain(plugin, () -> {
                Player p = Bukkit.getPlayer(targetUuid);
                if (p != null) p.sendMessage("§cYou have been frozen by an admin.");
            });
            auditLogger.log(adminName, "FREEZE", targetUuid.toString());
            return true;
        }
    }

    public boolean isFrozen(UUID uuid) {
        return frozenPlayers.contains(uuid);
    }

    /**
     * Clearing on quit means a player who rejoins is no longer frozen.
     */
    public void onPlayerQuit(UUID uuid) {
        frozenPlayers.remove(uuid);
    }
}
