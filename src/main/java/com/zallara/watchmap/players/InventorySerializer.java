/*
 * Builds an InventorySnapshot by turning each slot group of a player's inventory into JSON through
 * ItemStackJsonUtil.toJson, all with the configured lore-line limit. Hotbar, main storage, armor
 * and offhand are always captured. The ender chest is captured only when the caller asks for it
 * and the config allows it; otherwise the snapshot carries null for it.
 */
package com.zallara.watchmap.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zallara.watchmap.config.PluginConfig;
import com.zallara.watchmap.util.ItemStackJsonUtil;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Serializes a player's inventory and ender chest to JSON.
 */
public final class InventorySerializer {

    private final PluginConfig config;

    public InventorySerializer(PluginConfig config) {
        this.config = config;
    }

    public InventorySnapshot capture(Player player, boolean includeEnderChest) {
        PlayerInventory inv = player.getInventory();
        // The same lore limit goes to every item conversion, so all slot groups trim lore alike.
        int maxLore = config.maxLoreLines;

        // Hotbar slots 0-8
        JsonArray hotbar = new JsonArray();
        for (int i = 0; i < 9; i++) {
            hotbar.add(ItemStackJsonUtil.toJson(inv.getItem(i), maxLore));
        }

        // Main inventory slots 9-35
        JsonArray main = new JsonArray();
        for (int i = 9; i < 36; i++) {
            main.add(ItemStackJsonUtil.toJson(inv.getItem(i), maxLore));
        }

        // Armor slots
        JsonArray armor = new JsonArray();
        ItemStack[] armorContents = inv.getArmorContents();
        // Walks the armor array from its last index down, so with the usual four entries the
        // output lists head first and feet last; the switch labels each entry by that index, and
        // any index above 3 falls back to a slot_N label.
        for (int i = armorContents.length - 1; i >= 0; i--) {
            JsonObject slotObj = ItemStackJsonUtil.toJson(armorContents[i], maxLore);
            String slot;
            switch (i) {
                case 3:
                    slot = "head";
                    break;
                case 2:
                    slot = "chest";
                    break;
                case 1:
                    slot = "legs";
                    break;
                case 0:
                    slot = "feet";
                    break;
                default:
                    slot = "slot_" + i;
                    break;
            }
            slotObj.addProperty("slot", slot);
            armor.add(slotObj);
        }

        // Offhand
        JsonObject offhand = ItemStackJsonUtil.toJson(inv.getItemInOffHand(), maxLore);

        // Ender chest
        JsonArray enderChest = null;
        // Both the caller's flag and config.showEnderChest must be true; if either is false,
        // enderChest stays null and InventorySnapshot.toJson leaves the key out.
        if (includeEnderChest && config.showEnderChest) {
            enderChest = new JsonArray();
            for (ItemStack item : player.getEnderChest().getContents()) {
                enderChest.add(ItemStackJsonUtil.toJson(item, maxLore));
            }
        }

        return new InventorySnapshot(
            player.getUniqueId(), player.getName(),
            System.currentTimeMillis(),
            main, hotbar, armor, offhand, enderChest
        );
    }
}
