// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/** An online player with plain settable state; messages are kept and printed as "[to name] text". */
public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27);
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private volatile Location location;
    private volatile double health = 20;
    private volatile int foodLevel = 20, ping, level;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean sneaking, sprinting, flying, gliding, swimming, insideVehicle, op;

    public Player(String name, Location location) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public double getX() { return location.getX(); }
    public double getY() { return location.getY(); }
    public double getZ() { return location.getZ(); }
    /**
     * Always succeeds and fires no event, unlike Bukkit, where a cancelled PlayerTeleportEvent
     * makes it return false.
     */
    public boolean teleport(Location to) { location = to; return true; }

    public double getHealth() { return health; }
    /**
     * No range check, unlike Bukkit, which throws for health below 0 or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }
    /**
     * Always 20 here, whereas Bukkit reads the max-health attribute.
     */
    public double getMaxHealth() { return 20; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public int getPing() { return ping; }
    public void setPing(int ping) { this.ping = ping; }
    public int getLevel() { return level; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean isSneaking() { return sneaking; }
    public boolean isSprinting() { return sprinting; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean on) { flying = on; }
    public boolean isGliding() { return gliding; }
    public boolean isSwimming() { return swimming; }
    public boolean isInsideVehicle() { return insideVehicle; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }

    /** Every permission when op, none otherwise. */
    @Override public boolean hasPermission(String permission) { return op; }

    @Override public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + ChatColor.stripColor(message));
    }

    /** Messages received so far, as sent (colour codes kept). */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
