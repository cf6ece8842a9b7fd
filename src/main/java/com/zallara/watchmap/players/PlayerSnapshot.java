/*
 * Copies a player's position, vitals, movement flags, held item, level and permission group into
 * final fields at one instant, and turns them into a JSON object for consumers. capture reads
 * everything from the live Player into a mutable Builder, then the private constructor copies the
 * Builder into the final fields, so no partly filled instance is handed out. Armor points are
 * computed locally from a fixed table rather than read from the player, and toJson rounds
 * coordinates, angles and health for output.
 */
package com.zallara.watchmap.players;

import com.google.gson.JsonObject;
import com.zallara.watchmap.util.LocationUtil;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Immutable snapshot of a player's state at a point in time.
 */
public final class PlayerSnapshot {

    public final UUID uuid;
    public final String name;
    public final String worldName;
    /**
     * Produced by LocationUtil.dimensionName from the world and kept separately from worldName.
     */
    public final String dimension;
    public final double x, y, z;
    public final float yaw, pitch;
    public final double health;
    public final double maxHealth;
    public final int foodLevel;
    /**
     * Sum from the local armor table, not a value read from the server; see getArmorValue.
     */
    public final int armorPoints;
    public final int ping;
    public final String gamemode;
    public final boolean sneaking;
    public final boolean sprinting;
    public final boolean flying;
    public final boolean gliding;
    public final boolean swimming;
    public final boolean inVehicle;
    public final String heldItemType;
    public final int xpLevel;
    public final boolean op;
    /**
     * Group name supplied by the caller; it may be null when PlayerTracker's group lookup finds
     * none.
     */
    public final String permGroup;
    public final long capturedAt;
    /**
     * Read from nothing on the player: the constructor sets it to true for every instance, and
     * toJson does not write it.
     */
    public final boolean online;

    private PlayerSnapshot(Builder b) {
        this.uuid = b.uuid; this.name = b.name; this.worldName = b.worldName;
        this.dimension = b.dimension; this.x = b.x; this.y = b.y; this.z = b.z;
        this.yaw = b.yaw; this.pitch = b.pitch; this.health = b.health;
        this.maxHealth = b.maxHealth; this.foodLevel = b.foodLevel;
        this.armorPoints = b.armorPoints; this.ping = b.ping; this.gamemode = b.gamemode;
        this.sneaking = b.sneaking; this.sprinting = b.sprinting; this.flying = b.flying;
        this.gliding = b.gliding; this.swimming = b.swimming; this.inVehicle = b.inVehicle;
        this.heldItemType = b.heldItemType; this.xpLevel = b.xpLevel;
        this.op = b.op; this.permGroup = b.permGroup; this.capturedAt = b.capturedAt;
        this.online = true;
    }

    // -------------------------------------------------------------------------
    // Capture current state
    // -------------------------------------------------------------------------

    public static PlayerSnapshot capture(Player player, String permGroup) {
        Builder b = new Builder();
        b.uuid = player.getUniqueId();
        b.name = player.getName();
        b.worldName = player.getWorld().getName();
        b.dimension = LocationUtil.dimensionName(player.getWorld());

        Location loc = player.getLocation();
        b.x = loc.getX(); b.y = loc.getY(); b.z = loc.getZ();
        b.yaw = loc.getYaw(); b.pitch = loc.getPitch();

        b.health = player.getHealth();
        b.maxHealth = player.getMaxHealth();
        b.foodLevel = player.getFoodLevel();
        b.armorPoints = calculateArmor(player);
        b.ping = player.getPing();
        b.gamemode = player.getGameMode().name();

        b.sneaking = player.isSneaking();
        b.sprinting = player.isSprinting();
        b.flying = player.isFlying();
        b.gliding = player.isGliding();
        b.swimming = player.isSwimming();
        b.inVehicle = player.isInsideVehicle();

        // Stores only the material name of the main-hand item, e.g. DIAMOND_SWORD, not its amount
        // or metadata.
        b.heldItemType = player.getInventory().getItemInMainHand().getType().name();
        b.xpLevel = player.getLevel();
        b.op = player.isOp();
        b.permGroup = permGroup;
        // Taken after all other reads; PlayerTracker compares this value between snapshots for its
        // five-second fallback.
        b.capturedAt = System.currentTimeMillis();

        return new PlayerSnapshot(b);
    }

    // -------------------------------------------------------------------------
    // Armor calculation
    // -------------------------------------------------------------------------

    private static int calculateArmor(Player player) {
        // Sums getArmorValue over each worn armor slot and skips null or air slots; a full diamond
        // set gives 3 + 8 + 6 + 3 = 20, and an iron helmet with leather boots gives 2 + 1 = 3.
        int total = 0;
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor == null || armor.getType().isAir()) continue;
            total += getArmorValue(armor.getType().name());
        }
        return total;
    }

    /**
     * Maps a material name to its armor points; the fall-through cases make netherite pieces score
     * the same as diamond, and any name not listed scores 0.
     */
    private static int getArmorValue(String typeName) {
        switch (typeName) {
            case "NETHERITE_HELMET":
            case "DIAMOND_HELMET":    return 3;
            case "NETHERITE_BOOTS":
            case "DIAMOND_BOOTS":     return 3;
            case "NETHERITE_LEGGINGS":
            case "DIAMOND_LEGGINGS":  return 6;
            case "NETHERITE_CHESTPLATE":
            case "DIAMOND_CHESTPLATE":return 8;
            case "GOLDEN_HELMET":     return 2;
            case "GOLDEN_BOOTS":      return 1;
            case "GOLDEN_LEGGINGS":   return 3;
            case "GOLDEN_CHESTPLATE": return 5;
            case "IRON_HELMET":       return 2;
            case "IRON_BOOTS":        return 2;
            case "IRON_LEGGINGS":     return 5;
            case "IRON_CHESTPLATE":   return 6;
            case "CHAINMAIL_HELMET":  return 2;
            case "CHAINMAIL_BOOTS":   return 1;
            case "CHAINMAIL_LEGGINGS":return 4;
            case "CHAINMAIL_CHESTPLATE": return 5;
            case "LEATHER_HELMET":    return 1;
            case "LEATHER_BOOTS":     return 1;
            case "LEATHER_LEGGINGS":  return 2;
            case "LEATHER_CHESTPLATE":return 3;
            default: return 0;
        }
    }

    // -------------------------------------------------------------------------
    // Builder fields (mutable)
    // -------------------------------------------------------------------------

    private static class Builder {
        /**
         * Package-private mutable fields that only capture creates and fills, one by one, before
         * the constructor copies them once.
         */
        UUID uuid; String name, worldName, dimension;
        double x, y, z; float yaw, pitch;
        double health, maxHealth;
        int foodLevel, armorPoints, ping;
        String gamemode;
        boolean sneaking, sprinting, flying, gliding, swimming, inVehicle;
        String heldItemType;
        int xpLevel;
        boolean op;
        String permGroup;
        long capturedAt;
    }

    // -------------------------------------------------------------------------
    // Serialization
    // -------------------------------------------------------------------------

    public JsonObject toJson() {
        // Three JSON keys differ from the Java fields: worldName becomes world, heldItemType
        // becomes heldItem and permGroup becomes group.
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid.toString());
        o.addProperty("name", name);
        o.addProperty("world", worldName);
        o.addProperty("dimension", dimension);
        // Rounds to two decimals by scaling, rounding to a long and dividing back, e.g. 12.3456
        // becomes round(1234.56) = 1235, then 12.35.
        o.addProperty("x",     Math.round(x * 100.0) / 100.0);
        o.addProperty("y",     Math.round(y * 100.0) / 100.0);
        o.addProperty("z",     Math.round(z * 100.0) / 100.0);
        // Angles keep one decimal the same way, e.g. a yaw of 87.46 becomes round(874.6) = 875,
        // then 87.5.
        o.addProperty("yaw",   Math.round(yaw * 10.0) / 10.0);
        o.addProperty("pitch", Math.round(pitch * 10.0) / 10.0);
        // Health is rounded to one decimal, while maxHealth is written unrounded.
        o.addProperty("health", Math.round(health * 10.0) / 10.0);
        o.addProperty("maxHealth", maxHealth);
        o.addProperty("foodLevel", foodLevel);
        o.addProperty("armorPoints", armorPoints);
        o.addProperty("ping", ping);
        o.addProperty("gamemode", gamemode);
        o.addProperty("sneaking", sneaking);
        o.addProperty("sprinting", sprinting);
        o.addProperty("flying", flying);
        o.addProperty("gliding", gliding);
        o.addProperty("swimming", swimming);
        o.addProperty("inVehicle", inVehicle);
        o.addProperty("heldItem", heldItemType);
        o.addProperty("xpLevel", xpLevel);
        o.addProperty("op", op);
        o.addProperty("group", permGroup);
        o.addProperty("capturedAt", capturedAt);
        return o;
    }
}
