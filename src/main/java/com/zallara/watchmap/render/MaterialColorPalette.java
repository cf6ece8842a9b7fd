/*
 * Maps block materials to RGB map colours by substring tests on the enum name, and caches each
 * result so the tests run once per material until clear is called.
 */
package com.zallara.watchmap.render;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

public final class MaterialColorPalette {
    private final ConcurrentHashMap<Material, Integer> colors = new ConcurrentHashMap<>();

    public int color(Material material) {
        // Null gets a fixed dark colour and is never put in the cache.
        if (material == null) return 0x2F3542;
        return colors.computeIfAbsent(material, this::resolve);
    }

    public void clear() {
        colors.clear();
    }

    /**
     * The first match wins. For example, SANDSTONE contains SAND, so it gets the sand colour
     * before the STONE test is reached. Anything unmatched gets the grey fallback.
     */
    private int resolve(Material material) {
        String name = material.name();
        if (name.contains("WATER")) return 0x3F76E4;
        if (name.contains("LAVA")) return 0xFF6D00;
        if (name.contains("GRASS")) return 0x4B8F36;
        if (name.contains("SAND")) return 0xD8C27A;
        if (name.contains("STONE") || name.contains("DEEPSLATE")) return 0x777777;
        if (name.contains("DIRT")) return 0x8A5A36;
        if (name.contains("LEAVES")) return 0x2F7D32;
        if (name.contains("LOG") || name.contains("WOOD")) return 0x8B5A2B;
        if (name.contains("ORE")) return 0xB9A36A;
        return 0x7F8C8D;
    }
}
