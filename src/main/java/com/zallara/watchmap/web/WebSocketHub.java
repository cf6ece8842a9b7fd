/*
 * Keeps the set of authenticated WebSocket channels and fans JSON event messages out to all of
 * them. Clients authenticate once in onConnect; after that their text messages are rate-limited
 * and handled as ping or world subscription commands. Join, quit, alert, tile and status events
 * are broadcast at once. Player movement snapshots are queued by broadcastPlayerUpdate and drained
 * every second by an asynchronous scheduler task, which keeps the newest snapshot per player, lets
 * the delta tracker build a batch and sends it compressed. Load shedding can suppress movement and
 * alerts, and closeAll stops the task and drops every channel.
 */
package com.zallara.watchmap.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zallara.watchmap.anticheat.AntiCheatAlert;
import com.zallara.watchmap.performance.PerformanceManager;
import com.zallara.watchmap.players.PlayerSnapshot;
import com.zallara.watchmap.security.SessionManager;
import com.zallara.watchmap.util.JsonUtil;
import com.zallara.watchmap.websocket.ClientSubscriptionManager;
import com.zallara.watchmap.websocket.DeltaUpdateCompressor;
import com.zallara.watchmap.websocket.PlayerDeltaTracker;
import com.zallara.watchmap.websocket.WebSocketRateLimiter;

import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketCallback;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Central WebSocket hub. Manages connected authenticated clients,
 * broadcasts server-wide events to all clients.
 *
 * Event messages are JSON of the form:
 *   { "type": "...", "timestamp": 12345, "data": {...} }
 * with types such as connected, player_join, player_quit,
 * anticheat_alert, tile_dirty and server_status.
 * Player movement is sent in batches collected every second.
 */
public final class WebSocketHub {

    private final SessionManager sessionManager;
    private final WebSocketRateLimiter inboundRateLimiter;
    private final PlayerDeltaTracker playerDeltaTracker;
    private final DeltaUpdateCompressor compressor = new DeltaUpdateCompressor();
    private final ClientSubscriptionManager subscriptions = new ClientSubscriptionManager();
    /**
     * Written by callers of broadcastPlayerUpdate and read by the async flush task, so it is a
     * concurrent queue; new snapshots are refused once it passes 2000 entries.
     */
    private final ConcurrentLinkedQueue<PlayerSnapshot> pendingPlayerUpdates = new ConcurrentLinkedQueue<>();
    /**
     * Kept so that closeAll can cancel the repeating flush.
     */
    private final BukkitTask flushTask;
    private final int maxClients;
    private final Logger logger;
    private final PerformanceManager performanceManager;

    // connection id (sessionId-nanoTime) → open WebSocket channel
    private final ConcurrentHashMap<String, WebSocketChannel> connections = new ConcurrentHashMap<>();

    public WebSocketHub(Plugin plugin,
                        SessionManager sessionManager,
                        int maxClients,
                        int maxMessagesPerSecond,
                        Logger logger,
                        PerformanceManager performanceManager) {
        this.sessionManager = sessionManager;
        this.maxClients     = maxClients;
        this.logger         = logger;
        this.performanceManager = performanceManager;
        this.inboundRateLimiter = new WebSocketRateLimiter(maxMessagesPerSecond);
        this.playerDeltaTracker = new PlayerDeltaTracker(0.35, 8.0, 10_000L);
        // First run after 20 ticks, then every 20 ticks, which is one second at the normal 20
        // ticks per second; the task runs off the main server thread, so flushPlayerUpdates
        // touches only concurrent collections here.
        this.flushTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::flushPlayerUpdates,
            20L,
            20L
        );
    }

    // ── Connection handling ───────────────────────────────────────────────

    public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        // When the hub is full, the client gets an error frame and is closed before any token is
        // read.
        if (connections.size() >= maxClients) {
            try {
                WebSockets.sendTextBlocking("{\"type\":\"error\",\"data\":\"Too many clients\"}", channel);
                channel.close();
            } catch (IOException ignored) {}
            return;
        }

        // Authenticate on connection (token query parameter or Authorization header)
        String token = exchange.getQueryString().contains("token=")
            ? parseToken(exchange.getQueryString())
            : SessionManager.extractBearer(exchange.getRequestHeader("Authorization"));

        // The token comes from the query string when it contains token=, otherwise from a Bearer
        // Authorization header; a null session means an Unauthorized frame and a close.
        SessionManager.Session session = sessionManager.validate(token);
        if (session == null) {
            try {
                WebSockets.sendTextBlocking("{\"type\":\"error\",\"data\":\"Unauthorized\"}", channel);
                channel.close();
            } catch (IOException ignored) {}
            return;
        }

        // Appending nanoTime gives each socket its own id, even when one session opens several, so
        // each gets separate rate-limit and subscription entries.
        String connId = session.sessionId() + "-" + System.nanoTime();
        connections.put(connId, channel);

        // However the channel ends, this removes it from both the connection map and the
        // subscriptions.
        channel.addCloseTask((ch) -> {
            connections.remove(connId);
            subscriptions.remove(connId);
        });
        // The listener captures the session validated at connect time, and later messages reuse it
        // without validating it again.
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel chan, BufferedTextMessage msg) {
                handleClientMessage(connId, chan, msg.getData(), session);
            }
        });
        // Receives are resumed only after the listener is set; until then, no client messages are
        // delivered.
        channel.resumeReceives();

        // Send welcome
        send(channel, buildMessage("connected", buildConnectedPayload(session)).toString());
    }

    // ── Broadcasting ──────────────────────────────────────────────────────

    public void broadcastPlayerUpdate(PlayerSnapshot snap) {
        // With no clients connected, snapshots are not queued at all.
        if (snap == null || connections.isEmpty()) return;
        if (!performanceManager.loadShedder().allowWebsocketDetail()) return;
        // Past 2000 pending snapshots, new ones are counted as dropped instead of being queued.
        if (pendingPlayerUpdates.size() > 2_000) {
            performanceManager.increment("websocketPlayerUpdatesDropped");
            return;
        }
        pendingPlayerUpdates.offer(snap);
    }

    public void broadcastPlayerJoin(PlayerSnapshot snap) {
        broadcastAll(JsonUtil.toJson(buildMessage("player_join", snap.toJson())));
    }

    public void broadcastPlayerQuit(UUID uuid, String name) {
        // The player is cleared from the delta tracker before the quit is announced.
        playerDeltaTracker.remove(uuid);
        JsonObject data = new JsonObject();
        data.addProperty("uuid",  uuid.toString());
        data.addProperty("name",  name);
        broadcastAll(JsonUtil.toJson(buildMessage("player_quit", data)));
    }

    public void broadcastAntiCheatAlert(AntiCheatAlert alert) {
        // Under load shedding, alerts are discarded outright rather than queued.
        if (!performanceManager.loadShedder().allowWebsocketDetail()) return;
        broadcastAll(JsonUtil.toJson(buildMessage("anticheat_alert", alert.toJson())));
    }

    public void broadcastTileDirty(String world, int tileX, int tileZ) {
        JsonObject data = new JsonObject();
        data.addProperty("world", world);
        data.addProperty("x", tileX);
        data.addProperty("z", tileZ);
        broadcastAll(JsonUtil.toJson(buildMessage("tile_dirty", data)));
    }

    public void broadcastServerStatus(JsonObject status) {
        broadcastAll(JsonUtil.toJson(buildMessage("server_status", status)));
    }

    public int getConnectionCount() { return connections.size(); }

    public void closeAll() {
        // The flush task is cancelled before the channels are closed and the queue is emptied.
        if (flushTask != null) flushTask.cancel();
        for (WebSocketChannel ch : connections.values()) {
            try { ch.close(); } catch (IOException ignored) {}
        }
        connections.clear();
        pendingPlayerUpdates.clear();
    }

    // ── Private ───────────────────────────────────────────────────────────

    private void broadcastAll(String json) {
        long started = System.nanoTime();
        // Closed channels are collected during the loop and removed only after it finishes.
        List<String> dead = new ArrayList<>();
        for (var entry : connections.entrySet()) {
            WebSocketChannel ch = entry.getValue();
            if (ch.isOpen()) {
                send(ch, json);
            } else {
                dead.add(entry.getKey());
            }
        }
        dead.forEach(connections::remove);
        // The timing covers only queuing the sends, because send is asynchronous; one broadcast
        // counts as one message whatever the number of recipients.
        performanceManager.recordTiming("websocketBroadcast", System.nanoTime() - started);
        performanceManager.increment("websocketMessages");
    }

    private void send(WebSocketChannel channel, String json) {
        if (!channel.isOpen()) return;
        // Completion and errors are both ignored, so a failed send shows only once the channel
        // later reports itself closed.
        WebSockets.sendText(json, channel, new WebSocketCallback<Void>() {
            @Override public void complete(WebSocketChannel c, Void v) {}
            @Override public void onError(WebSocketChannel c, Void v, Throwable t) {}
        });
    }

    private void handleClientMessage(String connId,
                                     WebSocketChannel channel,
                                     String data,
                                     SessionManager.Session session) {
        // The limit is checked per connection id before parsing, so even malformed messages use up
        // the allowance.
        if (!inboundRateLimiter.tryAcquire(connId)) {
            send(channel, "{\"type\":\"error\",\"data\":\"Rate limited\"}");
            return;
        }
        try {
            JsonObject msg = JsonUtil.GSON.fromJson(data, JsonObject.class);
            // Unknown types, subscribe messages without a world field and parse errors are all
            // ignored without a reply.
            String type = msg.has("type") ? msg.get("type").getAsString() : "";
            if ("ping".equals(type)) {
                // The pong is built by string concatenation instead of buildMessage, so it has no
                // data field.
                send(channel, "{\"type\":\"pong\",\"timestamp\":" + System.currentTimeMillis() + "}");
            } else if ("subscribe_world".equals(type) && msg.has("world")) {
                subscriptions.subscribeWorld(connId, msg.get("world").getAsString());
            } else if ("unsubscribe_world".equals(type) && msg.has("world")) {
                subscriptions.unsubscribeWorld(connId, msg.get("world").getAsString());
            }
        } catch (Exception ignored) {}
    }

    private void flushPlayerUpdates() {
        // Under load shedding, the whole backlog is discarded rather than sent late.
        if (connections.isEmpty() || pendingPlayerUpdates.isEmpty()) return;
        if (!performanceManager.loadShedder().allowWebsocketDetail()) {
            pendingPlayerUpdates.clear();
            return;
        }
        // Keep only the latest snapshot per player, draining at most 512 per run
        Map<UUID, PlayerSnapshot> latest = new LinkedHashMap<>();
        // At most 512 snapshots are drained per run, and the rest wait a second; LinkedHashMap
        // keeps first-seen order while later values replace earlier ones, so A1, B1, A2 becomes
        // A2, B1.
        for (int i = 0; i < 512; i++) {
            PlayerSnapshot snap = pendingPlayerUpdates.poll();
            if (snap == null) break;
            latest.put(snap.uuid, snap);
        }
        if (latest.isEmpty()) return;
        JsonArray players = playerDeltaTracker.buildBatch(latest.values());
        // An empty batch from the tracker means nothing is broadcast.
        if (players.size() == 0) return;
        broadcastAll(JsonUtil.toJson(compressor.playerBatch(players)));
    }

    private static JsonObject buildMessage(String type, JsonObject data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        // The timestamp is server wall-clock milliseconds at the moment the message is built.
        msg.addProperty("timestamp", System.currentTimeMillis());
        msg.add("data", data);
        return msg;
    }

    private static JsonObject buildConnectedPayload(SessionManager.Session session) {
        JsonObject o = new JsonObject();
        o.addProperty("username", session.username());
        o.addProperty("role", session.role());
        return o;
    }

    private static String parseToken(String query) {
        // Returns the URL-decoded value of the first part that starts with token=; a query such as
        // "a=1&mytoken=x" passes the contains check in onConnect but yields null here.
        for (String part : query.split("&")) {
            if (part.startsWith("token=")) {
                return URLDecoder.decode(part.substring(6), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public JsonObject getStatsJson() {
        // Sizes are read without locking, so they give a point-in-time view.
        JsonObject o = new JsonObject();
        o.addProperty("clients", connections.size());
        o.addProperty("pendingPlayerUpdates", pendingPlayerUpdates.size());
        o.add("deltas", playerDeltaTracker.toJson());
        o.add("subscriptions", subscriptions.toJson());
        return o;
    }
}
