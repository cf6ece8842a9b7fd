/*
 * Holds one captured inventory as pre-built JSON pieces, together with the player's UUID, name and
 * capture time, and assembles them into a single object on request. InventorySerializer builds the
 * pieces and passes them to the constructor; toJson only places the stored elements under fixed
 * keys and does no conversion of its own.
 */
package com.zallara.watchmap.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zallara.watchmap.util.ItemStackJsonUtil;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Serializable snapshot of a player's inventory.
 */
public final class InventorySnapshot {

    public final UUID uuid;
    public final String playerName;
    public final long capturedAt;
    private final JsonArray mainInventory;
    private final JsonArray hotbar;
    private final JsonArray armorSlots;
    private final JsonObject offhand;
    private final JsonArray enderChest;

    public InventorySnapshot(
            UUID uuid, String playerName, long capturedAt,
            JsonArray mainInventory, JsonArray hotbar,
            JsonArray armorSlots, JsonObject offhand,
            JsonArray enderChest) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.capturedAt = capturedAt;
        this.mainInventory = mainInventory;
        this.hotbar = hotbar;
        this.armorSlots = armorSlots;
        this.offhand = offhand;
        this.enderChest = enderChest;
    }

    /**
     * The output puts hotbar before main even though the constructor takes main first; enderChest
     * is the only key that may be absent.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid.toString());
        o.addProperty("playerName", playerName);
        o.addProperty("capturedAt", capturedAt);
        o.add("hotbar", hotbar);
        o.add("main", mainInventory);
        o.add("armor", armorSlots);
        o.add("offhand", offhand);
        if (enderChest != null) {
            o.add("enderChest", enderChest);
        }
        return o;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    public static JsonArray serializeItems(ItemStack[] items, int maxLore) {
        // Produces one JSON entry per array element, in array order, with the same
        // ItemStackJsonUtil conversion and lore limit as the serializer's loops.
        JsonArray arr = new JsonArray();
        for (ItemStack item : items) {
            arr.add(ItemStackJsonUtil.toJson(item, maxLore));
        }
        return arr;
    }
}
