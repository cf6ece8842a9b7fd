/*
 * Integration tests for how block changes reach the map. A changed block puts its chunk's tile on
 * the dirty queue, the scheduler renders the tile again, and WebSocket clients receive a
 * tile_dirty message. The second test keeps the map paused so it can count queued tiles before any
 * of them is rendered.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.watchmap.map.MapManager;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class BlockChangeRenderTest {

    @Test
    void aPlacedBlockRerendersItsTileAndBroadcastsTileDirty() throws Exception {
        TestServer t = TestServer.get();
        MapManager map = t.plugin.getMapManager();
        // x and z are the block in the middle of chunk (cx, cz): 7331 * 16 + 8 = 117304.
        int cx = 7331, cz = 7331, x = cx * 16 + 8, z = cz * 16 + 8;
        // The chunk is loaded on the main thread before the render command is issued.
        t.server.callOnMain(() -> t.server.getWorld("world").getChunkAt(cx, cz));
        // The 0 in the tile path matches the 0 passed to rendertile below.
        File file = new File(t.plugin.getDataFolder(), "tiles/world/0/" + cx + "_" + cz + ".png");
        int rendered = map.getTotalRendered();
        t.console("swm rendertile world 0 " + cx + " " + cz);
        // The test waits for both the render counter and the file. It then keeps the file's bytes
        // to compare with the tile after the block change.
        TestServer.await("first render", () -> map.getTotalRendered() > rendered && file.exists());
        byte[] before = Files.readAllBytes(file.toPath());

        // Older queued tiles would be rendered first.
        map.getDirtyQueue().clear();
        List<JsonObject> messages = new CopyOnWriteArrayList<>();
        // The listener joins text fragments until last is true and then parses them as one JSON
        // message. Without the request(1) after each part, the client would stop receiving after
        // the first part.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(t.baseUrl.replace("http:", "ws:") + "/ws?token=" + t.adminToken()),
                        new WebSocket.Listener() {
                            final StringBuilder text = new StringBuilder();
                            @Override
                            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                                text.append(data);
                                if (last) {
                                    messages.add(JsonParser.parseString(text.toString()).getAsJsonObject());
                                    text.setLength(0);
                                }
                                socket.request(1);
                                return null;
                            }
                        }).join();
        t.console("join mpbuilder");
        try {
            // The glass is placed one block above the highest block, so it sits on the surface
            // where it changes the rendered tile.
            int y = t.server.getWorld("world").getHighestBlockYAt(x, z) + 1;
            t.console("place mpbuilder " + x + " " + y + " " + z + " GLASS");
            TestServer.await("tile_dirty", () -> messages.stream().anyMatch(m ->
                    "tile_dirty".equals(m.get("type").getAsString())
                    && "world".equals(m.getAsJsonObject("data").get("world").getAsString())
                    && m.getAsJsonObject("data").get("x").getAsInt() == cx
                    && m.getAsJsonObject("data").get("z").getAsInt() == cz));
            // Different bytes from the first render show the tile file was written again.
            assertFalse(Arrays.equals(before, Files.readAllBytes(file.toPath())));
        } finally {
            t.console("quit mpbuilder");
            // The socket is closed in finally, along with the quit, so it is not left open when an
            // await times out.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }

    @Test
    void breakingPlacingAndExplodingMarkTheirTilesDirty() throws Exception {
        TestServer t = TestServer.get();
        MapManager map = t.plugin.getMapManager();
        // Paused, the scheduler takes nothing from the queue.
        map.pause();
        t.console("join mpminer");
        try {
            map.getDirtyQueue().clear();
            // a = 7341 * 16 + 3 and b = 7343 * 16 + 3 lie in chunks 7341 and 7343. corner = 7345 *
            // 16 is the first block of chunk 7345, so a radius-2 sphere there spans chunks 7344
            // and 7345 on both axes.
            int a = 7341 * 16 + 3, b = 7343 * 16 + 3, corner = 7345 * 16;
            t.console("break mpminer " + a + " 40 " + a);
            assertEquals(1, map.getQueueSize());
            t.console("break mpminer " + (a + 1) + " 40 " + a);
            // Blocks a + 1 and a are both in chunk 7341, so the second break adds no entry: a tile
            // that is already queued is not queued twice.
            assertEquals(1, map.getQueueSize());
            t.console("place mpminer " + b + " 200 " + b + " STONE");
            assertEquals(2, map.getQueueSize());
            // A sphere around a chunk corner reaches four chunks, so four tiles.
            t.console("explode world " + corner + " 40 " + corner + " 2");
            // 2 tiles from before plus 4 from the explosion gives 6.
            assertEquals(6, map.getQueueSize());
            assertTrue(t.console("swm tiledebug").contains("Dirty queue size:   6"));

            // Once past the debounce, with a web client, one scheduler run starts up to
            // max-render-jobs-per-tick (3) of them.
            map.setWebClientCountSupplier(() -> 1);
            // The sleep happens while the map is still paused, so the queued entries age before
            // the scheduler can take any of them.
            Thread.sleep(600);
            map.resume();
            TestServer.await("a scheduler run", () -> map.getQueueSize() < 6);
            // With at most 3 jobs per run, 6 - 3 = 3 tiles are still queued after the first run.
            assertEquals(3, map.getQueueSize());
        } finally {
            t.console("quit mpminer");
            // The real client-count supplier is put back, and the queue is cleared and resumed, so
            // later tests see a running map with an empty queue.
            map.setWebClientCountSupplier(t.plugin.getWebSocketHub()::getConnectionCount);
            map.getDirtyQueue().clear();
            map.resume();
        }
    }
}
