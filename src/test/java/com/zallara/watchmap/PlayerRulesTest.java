/*
 * Tests the player data pipeline without going through HTTP. They cover the delta tracker's choice
 * between full, partial and empty updates, the inventory serializer's slot layout and ender chest
 * gating, and item JSON conversion. Players are constructed directly in the test server's world. A
 * reflective helper copies the live config with one field changed, to toggle the ender chest
 * setting.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.watchmap.config.PluginConfig;
import com.zallara.watchmap.players.InventorySerializer;
import com.zallara.watchmap.players.PlayerSnapshot;
import com.zallara.watchmap.util.ItemStackJsonUtil;
import com.zallara.watchmap.websocket.PlayerDeltaTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class PlayerRulesTest {

    @Test
    void deltasAreFullFirstThenOnlyMovesPastTheThresholdThenFullAgainOnceTheLastFullIsStale() throws Exception {
        World world = TestServer.get().server.getWorld("world");
        Player p = new Player("plDelta", new Location(world, 0, 70, 0));
        // Read against the assertions below: a 0.2/0.1 step stays silent while a step of about 1.3
        // is sent, and the loop expects a full snapshot again once the first is 1,000 ms old.
        PlayerDeltaTracker tracker = new PlayerDeltaTracker(0.35, 8.0, 1_000L);

        // The first capture for an unseen player is always sent in full, including the name.
        JsonObject first = only(tracker.buildBatch(List.of(PlayerSnapshot.capture(p, "default"))));
        assertTrue(first.get("full").getAsBoolean());
        assertEquals("plDelta", first.get("name").getAsString());

        p.teleport(new Location(world, 0.2, 70, 0.1));
        // A move of 0.2 in x and 0.1 in z, about 0.22 blocks, produces no entry at all in the
        // batch.
        assertEquals(0, tracker.buildBatch(List.of(PlayerSnapshot.capture(p, "default"))).size());

        p.teleport(new Location(world, 1.234, 70.5, 0));
        PlayerSnapshot moved = PlayerSnapshot.capture(p, "default");
        JsonObject delta = only(tracker.buildBatch(List.of(moved)));
        // A delta carries only the identity, position and timestamp fields, with no name and no
        // full flag.
        assertEquals(Set.of("uuid", "x", "y", "z", "capturedAt"), delta.keySet());
        // Coordinates are rounded to two decimals, so 1.234 becomes 1.23.
        assertEquals(1.23, delta.get("x").getAsDouble());
        assertEquals(70.5, delta.get("y").getAsDouble());

        // Moving on every capture, the player still gets a full snapshot once the first is 1 s old.
        long firstAt = first.get("capturedAt").getAsLong();
        JsonObject next;
        // Each pass moves the player a whole block so every capture yields a delta. The loop exits
        // when one carries the full flag or after 3 s, so a missing refresh fails the assertion
        // instead of hanging.
        do {
            Thread.sleep(100);
            p.teleport(new Location(world, p.getLocation().getX() + 1, 70.5, 0));
            next = only(tracker.buildBatch(List.of(PlayerSnapshot.capture(p, "default"))));
        } while (!next.has("full") && System.currentTimeMillis() - firstAt < 3_000L);
        assertTrue(next.has("full"), next.toString());
    }

    @Test
    void inventoriesAreLaidOutBySlotWithTheEnderChestOnlyWhenAskedAndEnabled() throws Exception {
        Player p = new Player("plStash", new Location(TestServer.get().server.getWorld("world"), 0, 70, 0));
        // Slots 0–8 are the hotbar, 9–35 the main grid, 36–39 boots to helmet and 40 the offhand;
        // the assertions below map them back out.
        p.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        p.getInventory().setItem(8, new ItemStack(Material.BREAD, 5));
        p.getInventory().setItem(9, new ItemStack(Material.STONE, 64));
        p.getInventory().setItem(35, new ItemStack(Material.TORCH, 7));
        p.getInventory().setItem(36, new ItemStack(Material.LEATHER_BOOTS));
        p.getInventory().setItem(37, new ItemStack(Material.IRON_LEGGINGS));
        p.getInventory().setItem(38, new ItemStack(Material.IRON_CHESTPLATE));
        p.getInventory().setItem(39, new ItemStack(Material.DIAMOND_HELMET));
        p.getInventory().setItem(40, new ItemStack(Material.SHIELD));
        p.getEnderChest().setItem(26, new ItemStack(Material.OAK_LOG, 2));

        JsonObject inv = new InventorySerializer(config(true)).capture(p, true).toJson();
        JsonArray hotbar = inv.getAsJsonArray("hotbar"), main = inv.getAsJsonArray("main"), armor = inv.getAsJsonArray("armor");
        assertEquals(9, hotbar.size());
        assertEquals("DIAMOND_SWORD", type(hotbar, 0));
        assertEquals(5, hotbar.get(8).getAsJsonObject().get("amount").getAsInt());
        assertEquals(27, main.size());
        // Inventory slot 9 becomes index 0 and slot 35 becomes index 26 of the 27-entry main
        // array.
        assertEquals("STONE", type(main, 0));
        assertEquals("TORCH", type(main, 26));
        // Armour is reported head first, the reverse of the inventory's boots-first slot order.
        assertEquals(List.of("head DIAMOND_HELMET", "chest IRON_CHESTPLATE", "legs IRON_LEGGINGS", "feet LEATHER_BOOTS"),
                List.of(0, 1, 2, 3).stream().map(i -> armor.get(i).getAsJsonObject().get("slot").getAsString() + " " + type(armor, i)).toList());
        assertEquals("SHIELD", inv.getAsJsonObject("offhand").get("type").getAsString());
        assertEquals("OAK_LOG", type(inv.getAsJsonArray("enderChest"), 26));

        // The ender chest appears only when both the capture argument and the config flag are
        // true.
        assertFalse(new InventorySerializer(config(true)).capture(p, false).toJson().has("enderChest"));
        assertFalse(new InventorySerializer(config(false)).capture(p, true).toJson().has("enderChest"));
    }

    @Test
    void itemJsonCutsLoreStripsColoursAndWritesAirAsNothing() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§6Gold §lBlade");
        meta.setLore(List.of("§7first", "§asecond", "third"));
        sword.setItemMeta(meta);

        // The second argument caps the lore at two of its three lines, and colour codes are
        // stripped from both the name and the lore.
        JsonObject o = ItemStackJsonUtil.toJson(sword, 2);
        assertEquals("Gold Blade", o.get("displayName").getAsString());
        assertEquals(JsonParser.parseString("[\"first\",\"second\"]"), o.get("lore"));

        JsonObject air = JsonParser.parseString("{\"type\":\"AIR\",\"amount\":0}").getAsJsonObject();
        // Air, even with amount 5, and null both serialise to the same fixed object with amount 0.
        assertEquals(air, ItemStackJsonUtil.toJson(new ItemStack(Material.AIR, 5), 8));
        assertEquals(air, ItemStackJsonUtil.toJson(null, 8));
    }

    private static JsonObject only(JsonArray batch) {
        // The batch itself is the failure message, so an unexpected count shows what was sent.
        assertEquals(1, batch.size(), batch.toString());
        return batch.get(0).getAsJsonObject();
    }

    private static String type(JsonArray slots, int i) {
        return slots.get(i).getAsJsonObject().get("type").getAsString();
    }

    /** The running plug-in's config with show-ender-chest set; its constructor takes the fields in order. */
    private static PluginConfig config(boolean showEnderChest) throws Exception {
        PluginConfig live = TestServer.get().plugin.getConfigManager().get();
        List<Object> values = new ArrayList<>();
        // Every declared field's live value is passed through unchanged except showEnderChest, so
        // the copy differs from the running config in that one setting.
        for (Field f : PluginConfig.class.getDeclaredFields()) {
            values.add(f.getName().equals("showEnderChest") ? showEnderChest : f.get(live));
        }
        // The values go in as an Object array, so primitive fields travel boxed and reflection
        // unboxes them for the constructor.
        return (PluginConfig) PluginConfig.class.getConstructors()[0].newInstance(values.toArray());
    }
}
