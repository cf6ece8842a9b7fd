/*
 * Maps block material names to colours for map drawing. A static initializer fills a name-keyed
 * table through reg once, when the class loads. getColor tries an exact lookup that ignores case,
 * then a fixed cascade of dye-prefix, suffix and keyword rules, and returns the first match or a
 * grey fallback. dyeColor and soften serve that cascade: dyeColor picks one of sixteen base
 * colours by the name's prefix, and soften scales that colour for concrete powder, terracotta and
 * stained glass. The table is only written during class initialization and only read afterwards.
 */
package com.zallara.watchmap.map;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Material → RGBA-Farbe
 */
public final class MaterialColorRegistry {

    /**
     * Keys are upper-case names as stored by reg, and the map is filled only in the static
     * initializer. Colours built with three arguments are opaque.
     */
    private static final Map<String, Color> COLORS = new HashMap<>();
    /**
     * Opaque mid-grey returned for null or blank names and for any name that no rule in getColor
     * recognises; getFallback exposes the same instance.
     */
    private static final Color FALLBACK = new Color(128, 128, 128);

    static {
        // ── Untergrund / Erde ─────────────────────────────────────────
        reg("GRASS_BLOCK",           new Color(106, 148,  68));
        reg("DIRT",                  new Color(134,  96,  67));
        reg("COARSE_DIRT",           new Color(120,  85,  55));
        reg("GRAVEL",                new Color(136, 126, 126));
        reg("SAND",                  new Color(220, 207, 158));
        reg("RED_SAND",              new Color(190, 102,  44));
        reg("SANDSTONE",             new Color(210, 196, 148));
        reg("STONE",                 new Color(125, 125, 125));
        reg("DEEPSLATE",             new Color( 70,  70,  75));
        reg("COBBLESTONE",           new Color(110, 108, 108));
        reg("COBBLED_DEEPSLATE",     new Color( 62,  62,  68));
        reg("BEDROCK",               new Color( 55,  55,  55));
        reg("GRAVEL",                new Color(136, 126, 126));
        reg("CLAY",                  new Color(161, 165, 182));
        reg("MUD",                   new Color( 87,  73,  63));
        reg("PACKED_MUD",            new Color(112,  85,  64));
        reg("ROOTED_DIRT",           new Color(130,  93,  64));

        // ── Pflanzen ───────────────────────────────────────────────────
        reg("SHORT_GRASS",           new Color(120, 165,  80, 200));
        // A colour built with four arguments carries alpha as its last value, so some plant,
        // water, ice, snow and glass entries are partly transparent, for example alpha 200 of 255
        // here.
        reg("TALL_GRASS",            new Color(115, 160,  75, 200));
        reg("FERN",                  new Color(105, 150,  65, 200));
        reg("OAK_LEAVES",            new Color( 90, 130,  50));
        reg("BIRCH_LEAVES",          new Color(115, 155,  70));
        reg("SPRUCE_LEAVES",         new Color( 70, 110,  55));
        reg("JUNGLE_LEAVES",         new Color( 60, 120,  35));
        reg("ACACIA_LEAVES",         new Color(100, 135,  50));
        reg("DARK_OAK_LEAVES",       new Color( 55,  90,  30));
        reg("MANGROVE_LEAVES",       new Color( 75, 115,  45));
        reg("CHERRY_LEAVES",         new Color(220, 140, 170));
        reg("AZALEA_LEAVES",         new Color( 95, 135,  55));

        // ── Holz ───────────────────────────────────────────────────────
        reg("OAK_LOG",               new Color(162, 130,  78));
        reg("BIRCH_LOG",             new Color(210, 200, 170));
        reg("SPRUCE_LOG",            new Color(100,  75,  45));
        reg("JUNGLE_LOG",            new Color(150, 115,  60));
        reg("ACACIA_LOG",            new Color(170, 100,  55));
        reg("DARK_OAK_LOG",          new Color( 60,  38,  18));
        reg("MANGROVE_LOG",          new Color(100,  60,  55));
        reg("CHERRY_LOG",            new Color(210, 125, 145));
        reg("PALE_OAK_LOG",          new Color(205, 200, 185));

        reg("OAK_PLANKS",            new Color(195, 155,  95));
        reg("SPRUCE_PLANKS",         new Color(118,  85,  50));
        reg("BIRCH_PLANKS",          new Color(225, 205, 160));
        reg("JUNGLE_PLANKS",         new Color(180, 130,  75));
        reg("ACACIA_PLANKS",         new Color(170,  92,  55));
        reg("DARK_OAK_PLANKS",       new Color( 72,  45,  25));
        reg("MANGROVE_PLANKS",       new Color(118,  62,  58));
        reg("CHERRY_PLANKS",         new Color(225, 150, 168));
        reg("PALE_OAK_PLANKS",       new Color(215, 205, 185));

        reg("CRIMSON_STEM",          new Color(135,  45,  75));
        reg("WARPED_STEM",           new Color( 55, 150, 145));
        reg("CRIMSON_PLANKS",        new Color(125,  50,  75));
        reg("WARPED_PLANKS",         new Color( 55, 135, 128));

        // ── Wasser / Eis / Schnee ──────────────────────────────────────
        reg("WATER",                 new Color( 35,  95, 175, 200));
        reg("ICE",                   new Color(175, 220, 250, 200));
        reg("PACKED_ICE",            new Color(155, 200, 240));
        reg("BLUE_ICE",              new Color(115, 175, 235));
        reg("SNOW_BLOCK",            new Color(235, 240, 245));
        reg("SNOW",                  new Color(235, 240, 245, 150));
        reg("POWDER_SNOW",           new Color(230, 235, 245, 180));

        // ── Lava / Magma ──────────────────────────────────────────────
        reg("LAVA",                  new Color(235, 120,  30));
        reg("MAGMA_BLOCK",           new Color(185,  75,  20));

        // ── Stein-Varianten ────────────────────────────────────────────
        reg("ANDESITE",              new Color(135, 133, 133));
        reg("GRANITE",               new Color(154, 104,  83));
        reg("DIORITE",               new Color(195, 192, 192));
        reg("TUFF",                  new Color(105, 108,  95));
        reg("CALCITE",               new Color(225, 222, 218));
        reg("DRIPSTONE_BLOCK",       new Color(128, 105,  88));
        reg("AMETHYST_BLOCK",        new Color(150, 105, 195));

        // ── Erze ───────────────────────────────────────────────────────
        reg("COAL_ORE",              new Color( 80,  80,  80));
        reg("DEEPSLATE_COAL_ORE",    new Color( 68,  68,  68));
        reg("IRON_ORE",              new Color(200, 170, 150));
        reg("DEEPSLATE_IRON_ORE",    new Color(160, 135, 120));
        reg("COPPER_ORE",            new Color(195, 120,  90));
        reg("DEEPSLATE_COPPER_ORE",  new Color(155, 100,  75));
        reg("GOLD_ORE",              new Color(240, 215,  55));
        reg("DEEPSLATE_GOLD_ORE",    new Color(195, 170,  50));
        reg("DIAMOND_ORE",           new Color( 65, 210, 215));
        reg("DEEPSLATE_DIAMOND_ORE", new Color( 55, 175, 180));
        reg("EMERALD_ORE",           new Color( 70, 200,  90));
        reg("DEEPSLATE_EMERALD_ORE", new Color( 55, 160,  75));
        reg("LAPIS_ORE",             new Color( 55,  85, 190));
        reg("DEEPSLATE_LAPIS_ORE",   new Color( 45,  70, 155));
        reg("REDSTONE_ORE",          new Color(215,  55,  55));
        reg("DEEPSLATE_REDSTONE_ORE",new Color(175,  45,  45));
        reg("NETHER_QUARTZ_ORE",     new Color(220, 200, 185));
        reg("NETHER_GOLD_ORE",       new Color(235, 185,  45));
        reg("ANCIENT_DEBRIS",        new Color(105,  70,  55));

        // ── Nether ────────────────────────────────────────────────────
        reg("NETHERRACK",            new Color(100,  30,  30));
        reg("NETHER_BRICKS",         new Color( 45,  20,  20));
        reg("SOUL_SAND",             new Color( 85,  68,  55));
        reg("SOUL_SOIL",             new Color( 75,  60,  48));
        reg("BASALT",                new Color( 68,  65,  70));
        reg("BLACKSTONE",            new Color( 40,  35,  40));
        reg("CRIMSON_NYLIUM",        new Color(145,  40,  40));
        reg("WARPED_NYLIUM",         new Color( 40, 125, 115));
        reg("SHROOMLIGHT",           new Color(240, 185,  75));
        reg("GLOWSTONE",             new Color(245, 215, 130));

        // ── End ───────────────────────────────────────────────────────
        reg("END_STONE",             new Color(215, 215, 165));
        reg("END_STONE_BRICKS",      new Color(200, 200, 150));
        reg("PURPUR_BLOCK",          new Color(170, 115, 170));
        reg("OBSIDIAN",              new Color( 20,  15,  30));
        reg("CRYING_OBSIDIAN",       new Color( 35,  15,  55));

        // ── Concrete ──────────────────────────────────────────────────
        reg("WHITE_CONCRETE",        new Color(220, 221, 221));
        reg("GRAY_CONCRETE",         new Color( 85,  90,  93));
        reg("BLACK_CONCRETE",        new Color(  8,  10,  15));
        reg("RED_CONCRETE",          new Color(145,  33,  33));
        reg("BLUE_CONCRETE",         new Color( 44,  46, 143));
        reg("GREEN_CONCRETE",        new Color( 73,  91,  36));
        reg("YELLOW_CONCRETE",       new Color(240, 175,  21));
        reg("ORANGE_CONCRETE",       new Color(224,  97,   0));
        reg("PINK_CONCRETE",         new Color(213, 101, 142));
        reg("MAGENTA_CONCRETE",      new Color(170,  48, 159));
        reg("PURPLE_CONCRETE",       new Color(100,  31, 156));
        reg("CYAN_CONCRETE",         new Color( 21, 119, 136));
        reg("LIGHT_BLUE_CONCRETE",   new Color( 35, 137, 198));
        reg("LIME_CONCRETE",         new Color( 94, 168,  24));
        reg("LIGHT_GRAY_CONCRETE",   new Color(125, 125, 115));
        reg("BROWN_CONCRETE",        new Color( 96,  59,  31));

        // ── Wool ──────────────────────────────────────────────────────
        reg("WHITE_WOOL",            new Color(235, 235, 235));
        reg("LIGHT_GRAY_WOOL",       new Color(145, 145, 138));
        reg("GRAY_WOOL",             new Color( 65,  70,  75));
        reg("BLACK_WOOL",            new Color( 22,  24,  28));
        reg("RED_WOOL",              new Color(160,  45,  42));
        reg("ORANGE_WOOL",           new Color(235, 118,  32));
        reg("YELLOW_WOOL",           new Color(245, 190,  42));
        reg("LIME_WOOL",             new Color(112, 185,  35));
        reg("GREEN_WOOL",            new Color( 85, 120,  40));
        reg("CYAN_WOOL",             new Color( 35, 135, 145));
        reg("LIGHT_BLUE_WOOL",       new Color( 80, 165, 220));
        reg("BLUE_WOOL",             new Color( 55,  72, 170));
        reg("PURPLE_WOOL",           new Color(125,  62, 180));
        reg("MAGENTA_WOOL",          new Color(195,  80, 190));
        reg("PINK_WOOL",             new Color(235, 145, 175));
        reg("BROWN_WOOL",            new Color(120,  75,  42));

        // ── Glas ──────────────────────────────────────────────────────
        reg("GLASS",                 new Color(195, 230, 245, 120));

        // ── Sonstige ──────────────────────────────────────────────────
        reg("DIRT_PATH",             new Color(148, 118,  76));
        reg("FARMLAND",              new Color(115,  78,  42));
    }

    private static void reg(String name, Color color) {
        // Upper-cases the key so it matches the upper-cased lookup in getColor; registering the
        // same name again replaces the earlier colour, as HashMap.put does.
        COLORS.put(name.toUpperCase(), color);
    }

    /**
     * Resolves a colour in a fixed order where the first hit wins: exact table entry, dye-based
     * families, generic wood shapes, shape variants of a registered base, keyword matches, the
     * generic ore grey, and finally FALLBACK. Because the exact lookup runs first, registered
     * names such as RED_SAND or RED_CONCRETE keep their own colour even though they start with a
     * dye word.
     */
    public static Color getColor(String materialName) {
        if (materialName == null || materialName.isBlank()) return FALLBACK;
        String name = materialName.toUpperCase();
        Color exact = COLORS.get(name);
        if (exact != null) return exact;

        // Concrete powder uses the wool dye colour brightened by five percent; dyeColor looks only
        // at the prefix, so the suffix replacement does not change the result. Example:
        // ORANGE_CONCRETE_POWDER gives (235,118,32) times 1.05, truncated to (246,123,33).
        if (name.endsWith("_CONCRETE_POWDER")) return soften(dyeColor(name.replace("_CONCRETE_POWDER", "_WOOL")), 1.05f);
        // Terracotta is the dye colour darkened to 72 percent and truncated per channel:
        // WHITE_TERRACOTTA gives 235 × 0.72 = 169.2, so (169,169,169). Plain TERRACOTTA has no
        // underscore before the word and does not match this rule.
        if (name.endsWith("_TERRACOTTA") || name.endsWith("_GLAZED_TERRACOTTA")) return soften(dyeColor(name), 0.72f);
        // Stained glass and panes are brightened by 18 percent, which can pass 255 and is then
        // clamped: LIGHT_BLUE_STAINED_GLASS gives 94, 194, and 259 clamped to 255. soften builds
        // an opaque colour, so these results have no transparency, unlike the registered GLASS
        // entry.
        if (name.endsWith("_STAINED_GLASS") || name.endsWith("_STAINED_GLASS_PANE")) return soften(dyeColor(name), 1.18f);
        // Any other name with a dye prefix returns the plain dye colour here, before the later
        // suffix and keyword rules. For example, RED_NETHER_BRICKS gets red, not the BRICKS colour.
        Color dyed = dyeColor(name);
        if (dyed != null) return dyed;
        if (name.endsWith("_CARPET") || name.endsWith("_BED") || name.endsWith("_CANDLE")) return dyedFallback(name);

        // Generic colours for wood families without their own entry, tested by suffix before any
        // keyword rule; PALE_OAK_LEAVES gets (80,130,55), and WARPED_HYPHAE gets the log brown
        // below.
        if (name.endsWith("_LEAVES")) return new Color( 80, 130,  55);
        if (name.endsWith("_PLANKS")) return new Color(170, 120,  75);
        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE"))
            return new Color(120,  82,  52);
        // Shaped blocks reuse the colour of the block they are cut from: the shape word is
        // stripped and the rest is looked up exactly, so COBBLESTONE_SLAB resolves to COBBLESTONE
        // (110,108,108).
        if (name.endsWith("_SLAB") || name.endsWith("_STAIRS") || name.endsWith("_WALL") || name.endsWith("_FENCE")) {
            // Each replace removes its token anywhere in the name, not only at the end.
            String base = name.replace("_SLAB","").replace("_STAIRS","").replace("_WALL","").replace("_FENCE","");
            Color baseColor = COLORS.get(base);
            // When the stripped base has no entry, as with OAK_FENCE becoming OAK, the keyword
            // rules below still get a chance.
            if (baseColor != null) return baseColor;
        }
        // Keyword rules test containment in this order, and the first match wins: QUARTZ_BRICKS
        // hits QUARTZ before BRICKS, and an ore name without its own entry that contains COPPER
        // gets the copper colour, not the ore grey.
        if (name.contains("COPPER")) return new Color(190,118,80);
        if (name.contains("PRISMARINE")) return new Color( 88,158,148);
        if (name.contains("QUARTZ")) return new Color(225,215,205);
        if (name.contains("BRICKS")) return new Color(145, 78, 65);
        if (name.contains("RESIN")) return new Color(220,100, 45);
        if (name.contains("SCULK")) return new Color( 12, 48, 58);
        if (name.contains("MOSS")) return new Color( 86,135, 50);
        if (name.contains("BAMBOO")) return new Color(190,170, 75);
        if (name.contains("WART")) return new Color(115, 20, 35);
        if (name.contains("CORAL")) return new Color(205, 95,115);
        if (name.contains("FROGLIGHT")) return new Color(235,215,150);
        // Only ore names that no earlier rule caught reach this generic grey; registered ores
        // return their own colours from the exact lookup.
        if (name.endsWith("_ORE")) return new Color(110,110,110);

        return FALLBACK;
    }

    /**
     * getColor returns this same instance, so a caller can compare by reference to tell that a
     * material was not recognised.
     */
    public static Color getFallback() { return FALLBACK; }

    /**
     * Upper-cases before matching, so case does not matter; ANCIENT_DEBRIS is named explicitly
     * because it lacks the _ORE suffix. The test uses the name alone, not the colour table.
     */
    public static boolean isOre(String materialName) {
        String n = materialName.toUpperCase();
        return n.endsWith("_ORE") || n.equals("ANCIENT_DEBRIS");
    }

    /**
     * Returns FALLBACK rather than null when no dye prefix matches.
     */
    private static Color dyedFallback(String name) {
        Color color = dyeColor(name);
        return color != null ? color : FALLBACK;
    }

    /**
     * Picks a colour by the name's leading dye word, with values identical to the registered wool
     * entries, and returns null when none matches. Only the prefix counts, so RED_MUSHROOM would
     * be red here; entries such as RED_SAND escape this only because getColor looks them up first.
     * Each call creates a new Color.
     */
    private static Color dyeColor(String name) {
        if (name.startsWith("WHITE_")) return new Color(235,235,235);
        if (name.startsWith("LIGHT_GRAY_")) return new Color(145,145,138);
        if (name.startsWith("GRAY_")) return new Color(65,70,75);
        if (name.startsWith("BLACK_")) return new Color(22,24,28);
        if (name.startsWith("RED_")) return new Color(160,45,42);
        if (name.startsWith("ORANGE_")) return new Color(235,118,32);
        if (name.startsWith("YELLOW_")) return new Color(245,190,42);
        if (name.startsWith("LIME_")) return new Color(112,185,35);
        if (name.startsWith("GREEN_")) return new Color(85,120,40);
        if (name.startsWith("CYAN_")) return new Color(35,135,145);
        if (name.startsWith("LIGHT_BLUE_")) return new Color(80,165,220);
        if (name.startsWith("BLUE_")) return new Color(55,72,170);
        if (name.startsWith("PURPLE_")) return new Color(125,62,180);
        if (name.startsWith("MAGENTA_")) return new Color(195,80,190);
        if (name.startsWith("PINK_")) return new Color(235,145,175);
        if (name.startsWith("BROWN_")) return new Color(120,75,42);
        return null;
    }

    /**
     * Multiplies red, green and blue by factor, truncating toward zero and clamping to 0–255; a
     * factor above 1 brightens and one below 1 darkens. The three-argument Color constructor
     * always makes the result fully opaque. A null input yields null.
     */
    private static Color soften(Color color, float factor) {
        if (color == null) return null;
        return new Color(clamp((int)(color.getRed()*factor)), clamp((int)(color.getGreen()*factor)), clamp((int)(color.getBlue()*factor)));
    }

    /**
     * Keeps a channel within 0–255, the range the Color constructor accepts; without it a
     * brightened channel such as 259 would make that constructor throw IllegalArgumentException.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
