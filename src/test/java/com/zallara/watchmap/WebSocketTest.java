/*
 * Tests the dashboard WebSocket at /ws, where the session token is passed as a query parameter.
 * Two kinds of client are used. Client is a JDK WebSocket that collects every text frame as JSON
 * so tests can wait for a frame of a given type. rawOpen and firstFrame instead write the upgrade
 * request by hand and read one frame themselves, for connections the server answers with an error
 * and then closes. Console commands for joining, moving and quitting players must reach the
 * dashboard as frames, and a per-connection message limit and a client cap are checked as well.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class WebSocketTest {

    @Test
    void aBadTokenIsRefusedAndAGoodOneIsGreetedWithUserAndRole() throws Exception {
        TestServer t = TestServer.get();
        try (Socket bad = rawOpen(t, "not-a-token")) {
            // A bad token still completes the handshake; the refusal arrives as a frame whose data
            // is "Unauthorized".
            assertEquals("Unauthorized", firstFrame(bad).get("data").getAsString());
        }
        try (Client ws = Client.open(t, t.userToken("plViewer", "VIEWER"))) {
            // The first connected frame carries the username and role behind the token.
            JsonObject data = ws.await("connected", f -> true).getAsJsonObject("data");
            assertEquals("plViewer", data.get("username").getAsString());
            assertEquals("VIEWER", data.get("role").getAsString());
        }
    }

    @Test
    void joinMoveAndQuitOnTheConsoleReachTheDashboard() throws Exception {
        TestServer t = TestServer.get();
        // The join frame's uuid is expected to equal this name-based id, so frames for other
        // players are ignored.
        String id = uuid("plWalker").toString();
        try (Client ws = Client.open(t, t.userToken("plViewer", "VIEWER"))) {
            ws.await("connected", f -> true);
            t.console("join plWalker");
            try {
                assertEquals("plWalker", ws.await("player_join", f -> id.equals(f.getAsJsonObject("data").get("uuid").getAsString()))
                        .getAsJsonObject("data").get("name").getAsString());
                // Position updates come batched in player_delta_batch frames; the wait ends when
                // an entry for this player shows x 5.5.
                t.console("move plWalker 5.5 63 0.5");
                ws.player(id, p -> p.has("x") && p.get("x").getAsDouble() == 5.5);
            } finally {
                t.console("quit plWalker");
            }
            // The quit is sent in the finally block above, so it happens even when the join or
            // move checks fail.
            assertEquals("plWalker", ws.await("player_quit", f -> id.equals(f.getAsJsonObject("data").get("uuid").getAsString()))
                    .getAsJsonObject("data").get("name").getAsString());
        }
    }

    @Test
    void pingGetsPongAndTooManyMessagesAreRateLimited() throws Exception {
        TestServer t = TestServer.get();
        try (Client ws = Client.open(t, t.userToken("plViewer", "VIEWER"))) {
            ws.await("connected", f -> true);
            ws.send("{\"type\":\"ping\"}");
            ws.await("pong", f -> true);
            // After 26 pings in all the server answers with an error frame whose data is "Rate
            // limited".
            for (int i = 0; i < 25; i++) ws.send("{\"type\":\"ping\"}");
            assertEquals("Rate limited", ws.await("error", f -> true).get("data").getAsString());
        }
    }

    @Test
    void connectionsBeyondTheClientCapAreTurnedAway() throws Exception {
        TestServer t = TestServer.get();
        String token = t.userToken("plViewer", "VIEWER");
        // Sockets from earlier tests could still count toward the cap, so the test first waits for
        // none to be open.
        TestServer.await("no open dashboard sockets", () -> t.plugin.getWebSocketHub().getConnectionCount() == 0);
        List<Socket> sockets = new ArrayList<>();
        try {
            JsonObject refused = null;
            // Opens sockets one at a time until one is refused, up to 21: if 20 are accepted, the
            // 21st must be turned away.
            while (refused == null && sockets.size() <= 20) {
                sockets.add(rawOpen(t, token));
                JsonObject first = firstFrame(sockets.get(sockets.size() - 1));
                if ("error".equals(first.get("type").getAsString())) refused = first;
            }
            assertNotNull(refused, "21 connections were all accepted");
            assertEquals("Too many clients", refused.get("data").getAsString());
            // Exactly 21 sockets means the first 20 were accepted and the 21st refused.
            assertEquals(21, sockets.size());
        } finally {
            for (Socket s : sockets) s.close();
        }
        // Waiting for the count to reach zero leaves the cap free for later tests.
        TestServer.await("the sockets to close", () -> t.plugin.getWebSocketHub().getConnectionCount() == 0);
    }

    static UUID uuid(String name) {
        // nameUUIDFromBytes builds an MD5-based, name-derived UUID, so the same name always gives
        // the same id.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A bare handshake: the JDK client may fail (InternalError) when the server closes at once. */
    private static Socket rawOpen(TestServer t, String token) throws IOException {
        URI uri = URI.create(t.baseUrl);
        Socket socket = new Socket(uri.getHost(), uri.getPort());
        // The timeout makes a read fail after 10 s instead of blocking the test when no frame
        // comes.
        socket.setSoTimeout(10_000);
        // Sends a minimal upgrade request by hand, with a fixed key; the reply is never checked
        // against the key.
        socket.getOutputStream().write(("GET /ws?token=" + token + " HTTP/1.1\r\nHost: " + uri.getAuthority()
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13"
                + "\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** Skips the handshake reply and reads the first (unmasked, unfragmented) text frame. */
    private static JsonObject firstFrame(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The loop below reads one byte at a time until the blank line that ends the handshake
        // headers.
        String head = "";
        while (!head.endsWith("\r\n\r\n")) head += (char) in.readUnsignedByte();
        // Skips the first frame byte, which holds the FIN bit and opcode, because a single text
        // frame is assumed.
        in.readUnsignedByte();
        // The low 7 bits give the length; server frames are unmasked, so no mask key follows.
        int length = in.readUnsignedByte() & 0x7f;
        // A value of 126 means the next two bytes hold the real length, so a 300-byte payload
        // reads 126 and then 300.
        if (length == 126) length = in.readUnsignedShort();
        return JsonParser.parseString(new String(in.readNBytes(length), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A dashboard WebSocket that keeps every text frame it receives. */
    static final class Client implements WebSocket.Listener, AutoCloseable {
        /**
         * One JDK client shared by all Client instances; each call to open gets its own WebSocket.
         */
        private static final HttpClient HTTP = HttpClient.newHttpClient();
        /**
         * Frames are appended on the listener's thread while tests read them on their own, so a
         * copy-on-write list lets both run without locking.
         */
        final List<JsonObject> frames = new CopyOnWriteArrayList<>();
        /**
         * Holds the pieces of a message sent in several parts until the last one arrives.
         */
        private final StringBuilder partial = new StringBuilder();
        private WebSocket socket;

        static Client open(TestServer t, String token) throws Exception {
            Client c = new Client();
            // The URL switches http: to ws:; open blocks until the handshake succeeds or 10 s
            // pass.
            c.socket = HTTP.newWebSocketBuilder()
                    .buildAsync(URI.create(t.baseUrl.replace("http:", "ws:") + "/ws?token=" + token), c)
                    .get(10, TimeUnit.SECONDS);
            return c;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            partial.append(data);
            // Parses only when the last piece arrives, since each earlier piece holds just part of
            // the JSON text.
            if (last) {
                frames.add(JsonParser.parseString(partial.toString()).getAsJsonObject());
                partial.setLength(0);
            }
            // The JDK listener gets only as many messages as it requests, so without this call no
            // frame after the first would arrive.
            ws.request(1);
            return null;
        }

        void send(String text) {
            // join waits for the send to finish, so messages leave in the order they were sent.
            socket.sendText(text, true).join();
        }

        /** The first frame of that type (any type when null) matching the condition, waited for. */
        JsonObject await(String type, Predicate<JsonObject> condition) throws InterruptedException {
            // Polls until a matching frame exists and then finds it again to return it.
            TestServer.await("a " + type + " frame", () -> find(type, condition) != null);
            return find(type, condition);
        }

        private JsonObject find(String type, Predicate<JsonObject> condition) {
            for (JsonObject f : frames) {
                if ((type == null || type.equals(f.get("type").getAsString())) && condition.test(f)) return f;
            }
            return null;
        }

        /** The first player_delta_batch entry for that player matching the condition, waited for. */
        JsonObject player(String uuid, Predicate<JsonObject> condition) throws InterruptedException {
            TestServer.await("a player_delta_batch entry for " + uuid, () -> findPlayer(uuid, condition) != null);
            return findPlayer(uuid, condition);
        }

        private JsonObject findPlayer(String uuid, Predicate<JsonObject> condition) {
            for (JsonObject f : frames) {
                // Skips every frame except player_delta_batch, each of which holds a players
                // array.
                if (!"player_delta_batch".equals(f.get("type").getAsString())) continue;
                for (JsonElement e : f.getAsJsonArray("players")) {
                    JsonObject p = e.getAsJsonObject();
                    if (uuid.equals(p.get("uuid").getAsString()) && condition.test(p)) return p;
                }
            }
            return null;
        }

        @Override
        public void close() {
            try {
                // Closing may fail if the server has already closed the socket, so the error is
                // ignored.
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(2, TimeUnit.SECONDS);
            } catch (Exception alreadyClosed) {
                // The server closes refused sockets itself.
            }
            // abort then releases the connection whether or not the close handshake finished.
            socket.abort();
        }
    }
}
