/*
 * Exercises map and performance components directly, without HTTP: the dirty-chunk queue's
 * debounce and bound, the material colour lookup order, the tile renderer's surface and Y-slice
 * pixels, and the load shedder's thresholds and feature flags. Only the renderer test needs the
 * shared test server, to build a real chunk snapshot on the main thread; the other tests construct
 * their objects standalone.
 */
package com.zallara.watchmap;

import static com.zallara.watchmap.map.MaterialColorRegistry.getColor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.watchmap.map.DirtyChunkQueue;
import com.zallara.watchmap.map.MaterialColorRegistry;
import com.zallara.watchmap.map.TileRenderer;
import com.zallara.watchmap.performance.LoadShedder;
import com.zallara.watchmap.performance.LoadShedder.State;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapRulesTest {

    @Test
    void dirtyQueueDebouncesFromTheFirstMarkAndIsBounded() throws Exception {
        // The argument is the debounce delay in milliseconds, as the 500 ms wait below shows.
        DirtyChunkQueue queue = new DirtyChunkQueue(500);
        queue.markDirty("w", 3, -2);
        queue.markDirty("w", 4, 4);
        long marked = System.currentTimeMillis();
        List<String> worlds = new ArrayList<>();
        // Both marks are younger than 500 ms, so nothing is ready yet.
        assertTrue(queue.pollReady(worlds).isEmpty());
        TestServer.await("debounce time", () -> System.currentTimeMillis() - marked >= 500);
        queue.markDirty("w", 3, -2); // a re-mark keeps the first time, so it is ready now
        // pollReady fills the list with one world name per returned chunk, in step with the
        // coordinate pairs, so two chunks give two "w" entries.
        List<int[]> ready = queue.pollReady(worlds);
        assertEquals(2, ready.size());
        assertEquals(List.of("w", "w"), worlds);
        assertTrue(ready.stream().anyMatch(c -> c[0] == 3 && c[1] == -2));
        assertEquals(0, queue.size());

        // With no debounce every mark is ready at once; the fourth argument caps how many distinct
        // chunks may be queued.
        DirtyChunkQueue bounded = new DirtyChunkQueue(0);
        assertTrue(bounded.markDirty("w", 0, 0, 2));
        assertTrue(bounded.markDirty("w", 1, 0, 2));
        // A third distinct chunk is refused at a cap of 2, but re-marking chunk (0,0) is accepted
        // because it adds no new entry.
        assertFalse(bounded.markDirty("w", 2, 0, 2));
        assertTrue(bounded.markDirty("w", 0, 0, 2));
        assertEquals(2, bounded.size());
        assertTrue(bounded.markDirty("w", 2, 0, 0)); // 0: no bound
        // The second argument limits one poll: three chunks queued, two taken, one left.
        assertEquals(2, bounded.pollReady(new ArrayList<>(), 2).size());
        assertEquals(1, bounded.size());
    }

    @Test
    void materialColoursFollowExactDyeSuffixAndKeywordRules() {
        assertEquals(new Color(190, 102, 44), getColor("RED_SAND")); // exact beats the RED_ dye
        assertEquals(new Color(190, 102, 44), getColor("red_sand"));
        assertEquals(new Color(160, 45, 42), getColor("RED_NETHER_BRICKS")); // dye beats the BRICKS keyword
        assertEquals(new Color(117, 194, 36), getColor("LIME_CONCRETE_POWDER")); // the lime dye, softened
        // Slab and stairs variants resolve to the colour of their base block.
        assertEquals(getColor("COBBLESTONE"), getColor("COBBLESTONE_SLAB"));
        assertEquals(getColor("STONE"), getColor("STONE_STAIRS"));
        assertEquals(new Color(120, 82, 52), getColor("STRIPPED_OAK_LOG"));
        assertEquals(new Color(170, 120, 75), getColor("BAMBOO_PLANKS"));
        assertEquals(new Color(190, 118, 80), getColor("WEATHERED_CUT_COPPER"));
        assertEquals(new Color(225, 215, 205), getColor("QUARTZ_BRICKS")); // the first keyword wins
        assertEquals(new Color(110, 110, 110), getColor("TIN_ORE"));
        // Unknown names and null both return the very same fallback instance, checked by identity
        // rather than equality.
        assertSame(MaterialColorRegistry.getFallback(), getColor("NOT_A_BLOCK"));
        assertSame(MaterialColorRegistry.getFallback(), getColor(null));
    }

    @Test
    void tileRendererPaintsSurfaceAndSliceColours(@TempDir Path dir) throws Exception {
        TestServer t = TestServer.get();
        World world = t.server.getWorld("world");
        // x and z are the chunk's block origin, for example -7351 × 16 = -117616, far from where
        // other tests place blocks.
        int cx = -7351, cz = 7351, x = cx * 16, z = cz * 16;
        // Blocks are set and the snapshot taken on the server's main thread; the snapshot flags
        // request max-block Y and biome data but not biome temperature and rainfall.
        ChunkSnapshot snapshot = t.server.callOnMain(() -> {
            world.setType(x, 199, z, Material.STONE);
            world.setType(x, 200, z, Material.WATER);
            world.setType(x + 1, 200, z, Material.GRASS_BLOCK);
            return world.getChunkAt(cx, cz).getChunkSnapshot(true, true, false);
        });
        TileRenderer renderer = new TileRenderer(16, 1);
        File surface = dir.resolve("surface.png").toFile();
        renderer.renderSurface(new ChunkSnapshot[][] {{snapshot}}, surface);
        BufferedImage image = ImageIO.read(surface);
        // One pixel per block; shallow water takes the plain biome water colour.
        assertEquals(new Color(0x3F76E4), new Color(image.getRGB(0, 0)));
        // Grass is checked only for a green-dominant tint rather than an exact colour.
        Color grass = new Color(image.getRGB(1, 0));
        assertTrue(grass.getGreen() > grass.getRed() && grass.getGreen() > grass.getBlue(), grass.toString());

        File slice = dir.resolve("slice.png").toFile();
        // At Y 199 the first column holds the stone placed above, while the column beside it, with
        // nothing placed at that height by this test, is expected as the dark (18,18,22).
        renderer.renderYSlice(new ChunkSnapshot[][] {{snapshot}}, 199, slice);
        image = ImageIO.read(slice);
        assertEquals(getColor("STONE"), new Color(image.getRGB(0, 0)));
        assertEquals(new Color(18, 18, 22), new Color(image.getRGB(1, 0)));
    }

    @Test
    void loadShedderStatesFollowTpsAndMspt() throws Exception {
        // Thresholds come from the running plug-in's config. The values below imply this mapping:
        // TPS of 18 or more is NORMAL, 17 to under 18 is WARM, 16 to under 17 is HOT, and below 16
        // is CRITICAL. MSPT above 50 gives at least HOT and above 55 gives CRITICAL, and the worse
        // of the two readings wins.
        LoadShedder shedder = new LoadShedder(TestServer.get().plugin.getConfigManager().get());
        assertEquals(State.NORMAL, shedder.update(18.0, 50.0));
        assertEquals(State.WARM, shedder.update(17.99, 10.0));
        assertEquals(State.WARM, shedder.update(17.0, 10.0));
        assertEquals(State.HOT, shedder.update(16.99, 10.0));
        assertEquals(State.HOT, shedder.update(20.0, 50.01));
        assertEquals(State.HOT, shedder.update(16.0, 55.0));
        assertEquals(State.CRITICAL, shedder.update(15.99, 10.0));
        assertEquals(State.CRITICAL, shedder.update(20.0, 55.01));

        // allowRendering, allowBackgroundRendering, allowLowPriorityRendering, allowWebsocketDetail
        double[][] samples = {{20, 10}, {17.5, 10}, {16.5, 10}, {10, 10}};
        boolean[][] flags = {{true, true, true, true}, {true, true, false, true},
                             {true, false, false, true}, {false, false, false, false}};
        // Each sample lands in a different state, NORMAL through CRITICAL, so the flags table
        // shows features switched off step by step, with websocket detail surviving into HOT.
        for (int i = 0; i < samples.length; i++) {
            shedder.update(samples[i][0], samples[i][1]);
            assertArrayEquals(flags[i], new boolean[] {shedder.allowRendering(), shedder.allowBackgroundRendering(),
                    shedder.allowLowPriorityRendering(), shedder.allowWebsocketDetail()}, shedder.state().name());
        }
    }
}
