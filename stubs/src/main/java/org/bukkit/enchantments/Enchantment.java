// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/**
 * Only three constants, unlike Bukkit, which defines every vanilla enchantment.
 */
public class Enchantment {
    public static final Enchantment SHARPNESS = new Enchantment(NamespacedKey.minecraft("sharpness"));
    public static final Enchantment PROTECTION = new Enchantment(NamespacedKey.minecraft("protection"));
    public static final Enchantment UNBREAKING = new Enchantment(NamespacedKey.minecraft("unbreaking"));

    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof Enchantment e && e.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
}
