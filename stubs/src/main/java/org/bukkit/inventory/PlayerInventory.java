// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.inventory;

import org.bukkit.Material;

/** Slots 0-8 hotbar (0 is held), 9-35 main, 36-39 armour (feet, legs, chest, head), 40 off hand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(41, 36); }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 0) : item; }
}
