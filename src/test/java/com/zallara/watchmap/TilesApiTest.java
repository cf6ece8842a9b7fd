/*
 * Tests the tile endpoint and the render-world endpoint against the shared server, logged in as
 * the default admin. Chunks far from spawn are loaded on the main thread so that their tiles
 * cannot already exist. A missing tile is first served as a short-lived placeholder. The test then
 * waits for the renderer to write the file, after which the endpoint serves those same bytes with
 * an ETag. Underground slices depend on config, so one test restarts the plug-in with them on and
 * restores the base config afterwards.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.watchmap.map.MapManager;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TilesApiTest {

    /**
     * One client for the whole class; each request sets its own headers.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** A GET as the default admin, with extra header name/value pairs, keeping the body's bytes. */
    private static HttpResponse<byte[]> get(TestServer t, String path, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(t.baseUrl + path))
                .header("Authorization", "Bearer " + t.adminToken());
        // Extra headers come as alternating name and value strings, so "If-None-Match", etag adds
        // one header.
        if (headers.length > 0) builder.headers(headers);
        // Bytes are kept as they are so the body can be compared exactly with the PNG file on
        // disk.
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static void loadChunk(TestServer t, int cx, int cz) {
        // Chunk access runs through callOnMain so the world is touched on the server's main
        // thread.
        t.server.callOnMain(() -> t.server.getWorld("world").getChunkAt(cx, cz));
    }

    private static void awaitTile(TestServer t, File file) throws InterruptedException {
        // Waiting for zero jobs in flight as well as for the file means the render has ended and
        // the file is complete before it is read.
        TestServer.await(file.getPath(), () -> file.exists() && t.plugin.getMapManager().getJobsInFlight() == 0);
    }

    @Test
    void aMissingTileIsAPlaceholderUntilRenderedThenServedWithAnETag() throws Exception {
        TestServer t = TestServer.get();
        // Far-off coordinates keep this tile apart from those of other tests, so none exists
        // before this request.
        loadChunk(t, 7321, -7321);
        String path = "/api/tiles/world/0/7321_-7321.png";
        HttpResponse<byte[]> placeholder = get(t, path);
        assertEquals(200, placeholder.statusCode());
        assertEquals("image/png", placeholder.headers().firstValue("Content-Type").orElse(""));
        assertEquals("public, max-age=3", placeholder.headers().firstValue("Cache-Control").orElse(""));
        // A placeholder gets a 3-second cache lifetime and no ETag, so clients fetch it again soon
        // and cannot cache it by validator.
        assertTrue(placeholder.headers().firstValue("ETag").isEmpty());

        File file = new File(t.plugin.getDataFolder(), "tiles/world/0/7321_-7321.png");
        awaitTile(t, file);
        HttpResponse<byte[]> tile = get(t, path);
        assertEquals(200, tile.statusCode());
        assertArrayEquals(Files.readAllBytes(file.toPath()), tile.body());
        String etag = tile.headers().firstValue("ETag").orElseThrow();
        // Sending back the ETag it was given must produce 304 with an empty body.
        HttpResponse<byte[]> again = get(t, path, "If-None-Match", etag);
        assertEquals(304, again.statusCode());
        assertEquals(0, again.body().length);
    }

    @Test
    void undergroundSlicesAreForbiddenUntilEnabledThenRangeCheckedAndRendered() throws Exception {
        TestServer t = TestServer.get();
        loadChunk(t, 7323, -7323);
        String path = "/api/tiles/world/underground/%d/7323_-7323.png";
        // With underground rendering off, a slice request is forbidden whatever its level.
        assertEquals(403, get(t, path.formatted(0)).statusCode());
        try {
            t.restartPlugin("underground:\n  enabled: true\n");
            // Levels -65 and 65 fall just outside the accepted range and return 400.
            assertEquals(400, get(t, path.formatted(-65)).statusCode());
            assertEquals(400, get(t, path.formatted(65)).statusCode());
            HttpResponse<byte[]> placeholder = get(t, path.formatted(0));
            assertEquals(200, placeholder.statusCode());
            assertEquals("image/png", placeholder.headers().firstValue("Content-Type").orElse(""));
            awaitTile(t, new File(t.plugin.getDataFolder(), "tiles/world/underground/0/7323_-7323.png"));
        } finally {
            // Restarting with "" in finally restores the test config for the tests that follow.
            t.restartPlugin("");
        }
    }

    @Test
    void badTilePathsAreRejected() throws Exception {
        TestServer t = TestServer.get();
        // Each path is broken in one way: a dot in the world name, a non-numeric x, no underscore,
        // no file name, and a non-numeric zoom.
        for (String path : new String[] {"world.x/0/0_0.png", "world/0/a_0.png", "world/0/5.png",
                                         "world/0", "world/z/0_0.png"}) {
            assertEquals(400, get(t, "/api/tiles/" + path).statusCode(), path);
        }
    }

    @Test
    void renderWorldQueuesTheLoadedChunksForAdminsOnly() throws Exception {
        TestServer t = TestServer.get();
        String moderator = t.userToken("mpmod", "MODERATOR");
        // A moderator is refused, so only admins may queue a whole world.
        assertEquals(403, t.request("POST", "/api/render/world/world", moderator, null).statusCode());
        MapManager map = t.plugin.getMapManager();
        // Paused, the scheduler takes nothing from the queue, so it only shows what the request marked.
        map.pause();
        try {
            map.getDirtyQueue().clear();
            int loaded = t.server.callOnMain(() -> t.server.getWorld("world").getLoadedChunks().length);
            assertEquals(200, t.request("POST", "/api/render/world/world", t.adminToken(), null).statusCode());
            // The request queues at most 256 chunks: with 300 loaded the size reaches 256, with 40
            // it reaches 40.
            TestServer.await("loaded chunks queued", () -> map.getQueueSize() == Math.min(256, loaded));
        } finally {
            // Clearing before resume in finally stops leftover entries from being rendered after
            // this test.
            map.getDirtyQueue().clear();
            map.resume();
        }
    }
}
