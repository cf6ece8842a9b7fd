package com.zallara.watchmap.util;

import java.util.regex.Pattern;

import org.bukkit.World;

public final class LocationUtil {

    /**
     * Letters, digits, '_' and '-' only, so a world name taken from a URL can never leave the tile
     * folder or inject a path separator.
     */
    private static final Pattern WORLD_NAME = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");
    private static final Pattern UUID_FORMAT =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private LocationUtil() {}

    /** Block to chunk coordinate. The shift floors, so block -1 lies in chunk -1. */
    public static int chunkX(int blockX) { return blockX >> 4; }

    public static int chunkZ(int blockZ) { return blockZ >> 4; }

    public static String dimensionName(World world) {
        return switch (world.getEnvironment().name()) {
            case "NORMAL" -> "overworld";
            case "NETHER" -> "the_nether";
            case "THE_END" -> "the_end";
            default -> world.getEnvironment().name().toLowerCase();
        };
    }

    public static boolean isValidWorldName(String name) {
        return name != null && WORLD_NAME.matcher(name).matches();
    }

    public static boolean isValidUuid(String value) {
        return value != null && UUID_FORMAT.matcher(value).matches();
    }
}
