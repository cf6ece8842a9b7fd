/*
 * Renders square map tiles as PNG files from a grid of chunk snapshots, in one of two modes. The
 * surface mode finds the top non-air block of each column, then colours it from biome tables or
 * the material registry and shades it by slope, height or water depth. The Y-slice mode paints the
 * block found at one fixed height with no shading. Both modes split the tile into equal square
 * cells per chunk, fill missing chunks with a placeholder colour, paint every block as a rectangle
 * of pixels, and finish by writing the image with writeFastPng.
 */
package com.zallara.watchmap.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.block.Biome;

/**
 * Produces PNG tile images from ChunkSnapshot data.
 *
 * <p>Surface view: per-block color with biome-aware grass/foliage/water tinting,
 * height-based shading, slope shading, and underwater depth darkening.
 *
 * <p>Y-Slice view: flat block-color layer at a given Y level.
 */
public final class TileRenderer {

    // ── Config ────────────────────────────────────────────────────────────────
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    /**
     * Span of the world height in blocks, 320 minus -64, which is 384; used to turn a Y into a
     * 0..1 fraction for height shading.
     */
    private static final double HEIGHT_RANGE = MAX_HEIGHT - MIN_HEIGHT;

    /**
     * Edge length in pixels of the square output image.
     */
    private final int tileSize;
    /**
     * Chunks along each edge of a tile; a zero value makes the pixelsPerChunk division throw
     * ArithmeticException when rendering.
     */
    private final int chunksPerTile;

    public TileRenderer(int tileSize, int chunksPerTile) {
        this.tileSize = tileSize;
        this.chunksPerTile = chunksPerTile;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  SURFACE VIEW
    // ═════════════════════════════════════════════════════════════════════════

    public void renderSurface(ChunkSnapshot[][] snapshots, File outFile) throws IOException {
        BufferedImage img = new BufferedImage(tileSize, tileSize, BufferedImage.TYPE_INT_RGB);
        // Integer division, so 512 / 8 gives 64 pixels per chunk; with 500 / 8 the last 4 pixel
        // columns and rows are never painted and stay black.
        int pixelsPerChunk = tileSize / chunksPerTile;

        for (int tcx = 0; tcx < chunksPerTile; tcx++) {
            for (int tcz = 0; tcz < chunksPerTile; tcz++) {
                // The array is indexed [x][z] and must be at least chunksPerTile in both
                // dimensions.
                ChunkSnapshot chunk = snapshots[tcx][tcz];
                if (chunk == null) {
                    fillRect(img, tcx * pixelsPerChunk, tcz * pixelsPerChunk,
                            pixelsPerChunk, new Color(20, 20, 25));
                    continue;
                }
                renderChunk(img, chunk, tcx * pixelsPerChunk, tcz * pixelsPerChunk,
                        pixelsPerChunk);
            }
        }
        // outFile must have a parent path, because getParentFile() is null for a bare file name;
        // mkdirs creates any missing directories first.
        outFile.getParentFile().mkdirs();
        writeFastPng(img, outFile);
    }

    private void renderChunk(BufferedImage img, ChunkSnapshot chunk,
            int imgOffX, int imgOffZ, int pixelsPerChunk) {
        // Pixels per block edge, which may be fractional: 64 pixels per chunk gives 4.0, 40 gives
        // 2.5.
        double blockWidth = pixelsPerChunk / 16.0;
        int minH = safeMinHeight(chunk);

        // All surface heights are computed before painting so each column can read its north
        // neighbour's height during shading.
        int[] heights = new int[256]; // heights[bx*16+bz]

        // Pass 1 — find surface Y for all 256 columns
        for (int bx = 0; bx < 16; bx++) {
            for (int bz = 0; bz < 16; bz++) {
                heights[bx * 16 + bz] = findSurfaceY(chunk, bx, bz, minH);
            }
        }

        // Pass 2 — paint with slope + height shading
        for (int bx = 0; bx < 16; bx++) {
            for (int bz = 0; bz < 16; bz++) {
                int y = heights[bx * 16 + bz];

                Material mat = chunk.getBlockType(bx, y, bz);
                Color baseColor;
                float shade;

                if (isFluid(mat)) {
                    baseColor = getFluidColor(chunk, bx, y, bz, mat, minH);
                    // Fluids skip slope and height shading; water has already been darkened by
                    // depth in getFluidColor.
                    shade = 1.0f;
                } else {
                    baseColor = getBiomeAwareColor(chunk, bx, y, bz, mat);

                    // Slope: compare height to north neighbour (bz-1)
                    float slopeFactor = 1.0f;
                    // The bz == 0 row has no neighbour inside this chunk, so it keeps a factor of
                    // 1.0 and is never slope-shaded.
                    if (bz > 0) {
                        int northY = heights[bx * 16 + (bz - 1)];
                        int diff = y - northY;
                        if (diff > 1)
                            slopeFactor = 1.30f; // steep — lit face
                        else if (diff == 1)
                            slopeFactor = 1.15f; // gentle
                        else if (diff < -1)
                            slopeFactor = 0.65f; // drop — shadow face
                        else if (diff == -1)
                            slopeFactor = 0.80f; // gentle drop
                    }

                    // Height brightness: higher = brighter, [0.85 .. 1.0]
                    float heightFactor = 0.85f + 0.15f * (float) ((y - MIN_HEIGHT) / HEIGHT_RANGE);
                    // Example: y = 70 with north at 67 gives diff 3 and a factor of 1.30; the
                    // height factor is 0.85 + 0.15 * 134 / 384, about 0.902, so the shade is about
                    // 1.17.
                    shade = slopeFactor * heightFactor;
                    // Clamp to avoid blowing out the colour
                    shade = Math.max(0.20f, Math.min(1.50f, shade));
                }

                // A shade above 1 brightens, and applyShade clamps any channel that would pass
                // 255.
                Color shaded = applyShade(baseColor, shade);
                fillBlock(img, imgOffX, imgOffZ, bx, bz, blockWidth, shaded);
            }
        }
    }

    /**
     * Returns the Y of the highest non-air block in the column, or minH when every block down to
     * minH is air.
     */
    private int findSurfaceY(ChunkSnapshot chunk, int bx, int bz, int minH) {
        int topY;
        try {
            topY = chunk.getHighestBlockYAt(bx, bz);
        } catch (Exception e) {
            // If the snapshot cannot report a highest block, the search starts from a fixed Y of
            // 64 instead.
            topY = 64;
        }
        // Walk down from topY skipping AIR
        for (int y = topY; y >= minH; y--) {
            // Reads that throw come back as AIR, so they are skipped like empty blocks.
            Material m = safeGetBlock(chunk, bx, y, bz);
            if (m != null && !m.isAir())
                return y;
        }
        return minH;
    }

    private Color getBiomeAwareColor(ChunkSnapshot chunk, int bx, int y, int bz, Material mat) {
        String name = mat.name();
        Biome biome = safeBiome(chunk, bx, y, bz);

        // Grass-type blocks always use the biome grass table, or a fixed green when the biome
        // lookup failed; they never use the registry.
        if (isGrassColored(name)) {
            return biome != null ? getBiomeGrassColor(biome) : new Color(0x6A9444);
        }
        if (isLeafColored(name)) {
            // Any material ending in _LEAVES takes the biome foliage colour; without a biome it
            // falls back to the registry colour.
            return biome != null ? getBiomeFoliageColor(biome) : MaterialColorRegistry.getColor(name);
        }
        return MaterialColorRegistry.getColor(name);
    }

    private Color getFluidColor(ChunkSnapshot chunk, int bx, int y, int bz,
            Material mat, int minH) {
        Biome biome = safeBiome(chunk, bx, y, bz);
        Color base;
        // Lava gets a fixed colour and no depth darkening.
        if (mat == Material.LAVA) {
            base = new Color(235, 120, 30);
        } else {
            base = biome != null ? getBiomeWaterColor(biome) : new Color(0x3F76E4);
        }

        // Underwater depth: count water/air blocks below the surface → darken
        if (mat == Material.WATER) {
            // Counts the unbroken run of water or air directly under the surface block, stopping
            // at the first other block.
            int depth = 0;
            for (int wy = y - 1; wy >= minH; wy--) {
                Material fm = safeGetBlock(chunk, bx, wy, bz);
                if (fm != null && (fm.isAir() || fm == Material.WATER))
                    depth++;
                else
                    break;
            }
            // Each block of depth darkens by 2.5 percent, capped at 45 percent: depth 10 gives
            // 0.75, and depth 18 or more gives 0.55.
            float darkFactor = 1.0f - Math.min(0.45f, depth * 0.025f);
            return applyShade(base, darkFactor);
        }
        return base;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Y-SLICE VIEW
    // ═════════════════════════════════════════════════════════════════════════

    public void renderYSlice(ChunkSnapshot[][] snapshots, int sliceY, File outFile)
            throws IOException {
        BufferedImage img = new BufferedImage(tileSize, tileSize, BufferedImage.TYPE_INT_RGB);
        int pixelsPerChunk = tileSize / chunksPerTile;

        for (int tcx = 0; tcx < chunksPerTile; tcx++) {
            for (int tcz = 0; tcz < chunksPerTile; tcz++) {
                ChunkSnapshot chunk = snapshots[tcx][tcz];
                if (chunk == null) {
                    fillRect(img, tcx * pixelsPerChunk, tcz * pixelsPerChunk,
                            pixelsPerChunk, new Color(20, 20, 25));
                    continue;
                }
                // Clamps the slice to the valid block range -64..319, so a request for Y 400
                // renders Y 319.
                int clampedY = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT - 1, sliceY));
                double blockWidth = pixelsPerChunk / 16.0;

                for (int bx = 0; bx < 16; bx++) {
                    for (int bz = 0; bz < 16; bz++) {
                        Material mat = safeGetBlock(chunk, bx, clampedY, bz);
                        if (mat == null)
                            mat = Material.AIR;
                        // Air is drawn as a near-black colour distinct from the missing-chunk
                        // fill; solid blocks use the registry colour without biome tint or
                        // shading.
                        Color color = mat.isAir() ? new Color(18, 18, 22)
                                : MaterialColorRegistry.getColor(mat.name());
                        fillBlock(img, tcx * pixelsPerChunk, tcz * pixelsPerChunk,
                                bx, bz, blockWidth, color);
                    }
                }
            }
        }
        outFile.getParentFile().mkdirs();
        writeFastPng(img, outFile);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  BIOME → COLOR TABLES
    // ═════════════════════════════════════════════════════════════════════════

    private static Color getBiomeGrassColor(Biome b) {
        // Matching is by substring and the first hit wins, so a name containing both SNOWY and
        // TAIGA gets the snowy colour because that check comes first.
        String n = b.name();
        if (contains(n, "DESERT", "BADLANDS", "ERODED_BADLANDS", "WOODED_BADLANDS"))
            return new Color(0xBFB755);
        if (contains(n, "JUNGLE"))
            return new Color(0x59C93C);
        if (contains(n, "SWAMP"))
            return new Color(0x6A7039);
        if (contains(n, "DARK_FOREST"))
            return new Color(0x507A32);
        if (contains(n, "SAVANNA"))
            return new Color(0xBFB755);
        if (contains(n, "SNOWY", "FROZEN", "ICE_SPIKES"))
            return new Color(0x80B497);
        if (contains(n, "TAIGA", "SPRUCE"))
            return new Color(0x86B783);
        if (contains(n, "BEACH"))
            return new Color(0xA4C474);
        if (contains(n, "MUSHROOM"))
            return new Color(0x55C93F);
        if (contains(n, "LUSH_CAVES"))
            return new Color(0x6BD744);
        if (contains(n, "MEADOW"))
            return new Color(0x83BB6D);
        if (contains(n, "CHERRY"))
            return new Color(0xB5DB88);
        return new Color(0x79C05A);
    }

    private static Color getBiomeFoliageColor(Biome b) {
        // Same first-match substring rules as the grass table; DARK_FOREST and BIRCH are tested
        // before the broader TAIGA and SNOWY groups.
        String n = b.name();
        if (contains(n, "SWAMP"))
            return new Color(0x6A7039);
        if (contains(n, "JUNGLE"))
            return new Color(0x30AB27);
        if (contains(n, "DARK_FOREST"))
            return new Color(0x3A6B20);
        if (contains(n, "BIRCH"))
            return new Color(0x88BB67);
        if (contains(n, "TAIGA", "SPRUCE"))
            return new Color(0x619961);
        if (contains(n, "SNOWY", "FROZEN"))
            return new Color(0x60A070);
        if (contains(n, "CHERRY"))
            return new Color(0xE080A0);
        return new Color(0x71A74E);
    }

    private static Color getBiomeWaterColor(Biome b) {
        // The order decides overlapping names: a name like FROZEN_RIVER matches RIVER before the
        // later FROZEN check, and a DEEP_COLD name matches COLD_OCEAN before DEEP_OCEAN.
        String n = b.name();
        if (contains(n, "SWAMP"))
            return new Color(0x617B64);
        // LUKEWARM_OCEAN contains "WARM_OCEAN", so it must be checked first
        if (contains(n, "LUKEWARM_OCEAN"))
            return new Color(0x45ADF2);
        if (contains(n, "WARM_OCEAN"))
            return new Color(0x43D5EE);
        if (contains(n, "COLD_OCEAN", "FROZEN_OCEAN"))
            return new Color(0x3D57D6);
        if (contains(n, "DEEP_OCEAN"))
            return new Color(0x1A3DBF);
        if (contains(n, "RIVER"))
            return new Color(0x3F76E4);
        if (contains(n, "SNOWY", "FROZEN", "ICE"))
            return new Color(0x3938C9);
        if (contains(n, "MANGROVE"))
            return new Color(0x4E876A);
        return new Color(0x3F76E4);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  HELPERS
    // ═════════════════════════════════════════════════════════════════════════

    private static boolean isFluid(Material m) {
        return m == Material.WATER || m == Material.LAVA;
    }

    private static boolean isGrassColored(String name) {
        // Exact name matches only; these materials take the biome grass colour instead of a
        // registry colour.
        return name.equals("GRASS_BLOCK") || name.equals("SHORT_GRASS")
                || name.equals("TALL_GRASS") || name.equals("FERN")
                || name.equals("LARGE_FERN") || name.equals("SUGAR_CANE");
    }

    private static boolean isLeafColored(String name) {
        return name.endsWith("_LEAVES");
    }

    /**
     * True if any of the needles occurs anywhere in the haystack; with no needles it returns
     * false.
     */
    private static boolean contains(String haystack, String... needles) {
        for (String n : needles)
            if (haystack.contains(n))
                return true;
        return false;
    }

    /**
     * Turns any exception from the snapshot, for example a coordinate out of range, into AIR so
     * that callers treat the block as empty.
     */
    private static Material safeGetBlock(ChunkSnapshot chunk, int x, int y, int z) {
        try {
            return chunk.getBlockType(x, y, z);
        } catch (Exception e) {
            return Material.AIR;
        }
    }

    /**
     * Returns null on failure; every caller checks for null and uses a fixed fallback colour.
     */
    private static Biome safeBiome(ChunkSnapshot chunk, int x, int y, int z) {
        try {
            return chunk.getBiome(x, y, z);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ignores the chunk and always returns the -64 floor used for downward scans.
     */
    private static int safeMinHeight(ChunkSnapshot chunk) {
        return MIN_HEIGHT;
    }

    private static Color applyShade(Color c, float shade) {
        // Each channel is scaled and truncated, then clamped: (200, 100, 50) at 1.3 becomes (255,
        // 130, 65).
        int r = clamp((int) (c.getRed() * shade));
        int g = clamp((int) (c.getGreen() * shade));
        int b = clamp((int) (c.getBlue() * shade));
        return new Color(r, g, b);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    // ── Fast PNG ──────────────────────────────────────────────────────────────

    /**
     * Write PNG with {@link javax.imageio.ImageWriteParam#MODE_EXPLICIT} and
     * compression quality 0 when the writer supports compression settings.
     */
    private static void writeFastPng(BufferedImage img, File outFile) throws IOException {
        // The first registered PNG writer is used; if there is none, the plain ImageIO.write path
        // handles the file.
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("PNG");
        if (!writers.hasNext()) {
            ImageIO.write(img, "PNG", outFile); // fallback
            return;
        }
        ImageWriter writer = writers.next();
        // try-with-resources closes the file stream, and the finally block disposes the writer
        // even when the write throws.
        try (FileImageOutputStream fios = new FileImageOutputStream(outFile)) {
            writer.setOutput(fios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Compression settings are only applied when the writer supports them; otherwise its
            // default parameters are used.
            if (param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(0.0f);
            }
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    // ── Fill helpers ──────────────────────────────────────────────────────────

    /**
     * Paint a single block's rectangle directly into the BufferedImage pixel
     * buffer.
     * Avoids allocating a Graphics2D per block.
     */
    private static void fillBlock(BufferedImage img, int imgOffX, int imgOffZ,
            int bx, int bz, double blockWidth, Color color) {
        // Cell edges come from truncating scaled block indices, so neighbouring blocks share an
        // edge: at 2.5 pixels, block 1 covers pixels 2 to 4 and block 2 covers 5 to 6, with no
        // gaps or overlap.
        int px1 = imgOffX + (int) (bx * blockWidth);
        int pz1 = imgOffZ + (int) (bz * blockWidth);
        int px2 = imgOffX + (int) ((bx + 1) * blockWidth);
        int pz2 = imgOffZ + (int) ((bz + 1) * blockWidth);
        int rgb = color.getRGB();
        // Painting stops at the image bounds, which protects against offsets that run past the
        // edge.
        for (int px = px1; px < px2 && px < img.getWidth(); px++) {
            for (int pz = pz1; pz < pz2 && pz < img.getHeight(); pz++) {
                img.setRGB(px, pz, rgb);
            }
        }
    }

    private static void fillRect(BufferedImage img, int x, int z, int size, Color color) {
        // Graphics2D is only used for whole-chunk placeholder fills and is disposed right after
        // each fill.
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(x, z, size, size);
        g.dispose();
    }
}
