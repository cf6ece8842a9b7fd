/*
 * Converts an inventory item into a Gson JsonObject for display. A null or air item becomes a
 * fixed stub with only type and amount. Any other item always gets its type name, amount and
 * durability. Display name, lore, enchantments and custom model data are added only when the
 * item's meta reports them. Text fields pass through stripColor, and lore is capped by the
 * caller's limit, which the one-argument overload fixes at eight lines.
 */
package com.zallara.watchmap.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Safe serialization of ItemStack to JSON.
 * Handles missing ItemMeta, null fields, and custom metadata gracefully.
 */
public final class ItemStackJsonUtil {

    private ItemStackJsonUtil() {}

    public static JsonObject toJson(ItemStack item, int maxLoreLines) {
        JsonObject obj = new JsonObject();
        // Null is checked before getType, so a missing slot and an empty one produce the same stub
        // without a NullPointerException.
        if (item == null || item.getType().isAir()) {
            obj.addProperty("type", "AIR");
            obj.addProperty("amount", 0);
            return obj;
        }

        obj.addProperty("type", item.getType().name());
        obj.addProperty("amount", item.getAmount());
        obj.addProperty("durability", item.getDurability());

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                // Strip color codes for safe display
                obj.addProperty("displayName", stripColor(meta.getDisplayName()));
            }
            if (meta.hasLore()) {
                List<String> lore = meta.getLore();
                JsonArray loreArray = new JsonArray();
                // With 12 lore lines and maxLoreLines 8, only the first 8 are written; a zero or
                // negative limit writes an empty "lore" array.
                int limit = Math.min(lore.size(), maxLoreLines);
                for (int i = 0; i < limit; i++) {
                    loreArray.add(stripColor(lore.get(i)));
                }
                obj.add("lore", loreArray);
            }
            if (meta.hasEnchants()) {
                JsonObject enchants = new JsonObject();
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    // Each enchantment is keyed by the path part of its namespaced key and mapped
                    // to its level.
                    enchants.addProperty(entry.getKey().getKey().getKey(), entry.getValue());
                }
                obj.add("enchantments", enchants);
            }
            if (meta.hasCustomModelData()) {
                obj.addProperty("customModelData", meta.getCustomModelData());
            }
        }
        return obj;
    }

    /** Convenience overload with a default of 8 lore lines. */
    public static JsonObject toJson(ItemStack item) {
        return toJson(item, 8);
    }

    /** Strips legacy color codes (§x). */
    public static String stripColor(String s) {
        if (s == null) return null;
        // Only digits, a–f, k–o and r, in either case, are removed after §; any other following
        // character is kept, and so is a trailing lone §.
        return s.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }
}
