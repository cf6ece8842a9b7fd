// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

/** Fixed slots; an empty slot holds null. */
public class Inventory {
    private final ItemStack[] items;
    private final int storageSlots;

    public Inventory(int size) { this(size, size); }

    /** storageSlots: how many leading slots firstEmpty/addItem use. */
    protected Inventory(int size, int storageSlots) {
        this.items = new ItemStack[size];
        this.storageSlots = storageSlots;
    }

    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack[] getContents() { return items.clone(); }

    public int firstEmpty() {
        for (int i = 0; i < storageSlots; i++) if (items[i] == null || items[i].getType().isAir()) return i;
        return -1;
    }

    /** Puts each stack in the first empty slot (no merging); returns what did not fit, by argument index. */
    public Map<Integer, ItemStack> addItem(ItemStack... stacks) {
        Map<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int slot = firstEmpty();
            if (slot < 0) left.put(i, stacks[i]);
            else items[slot] = stacks[i];
        }
        return left;
    }
}
