/*
 * Routes HTTP requests for the web map API. It moves work off the Undertow I/O thread, answers
 * CORS preflights, and hands login and setup to AuthController without a session; every other path
 * needs a valid session token. Tile requests take their own path: a rendered PNG is served from
 * RenderCache with ETag revalidation, or a drawn placeholder is sent while an on-demand render may
 * be queued through MapManager. Other routes pass a per-session API rate limit and, for some
 * routes, a role check, then read game state on the main thread through SchedulerUtil with a
 * two-second wait. Short-lived caches for server status and inventory snapshots, and an
 * underground audit cooldown, are shared across worker threads through volatile fields and
 * concurrent maps.
 */
package com.zallara.watchmap.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zallara.watchmap.anticheat.AntiCheatAlert;
import com.zallara.watchmap.anticheat.AntiCheatBridge;
import com.zallara.watchmap.config.PluginConfig;
import com.zallara.watchmap.map.MapManager;
import com.zallara.watchmap.map.RenderCache;
import com.zallara.watchmap.performance.PerformanceDashboardEndpoint;
import com.zallara.watchmap.performance.PerformanceManager;
import com.zallara.watchmap.players.InventorySerializer;
import com.zallara.watchmap.players.InventorySnapshot;
import com.zallara.watchmap.players.PlayerActionService;
import com.zallara.watchmap.players.PlayerSnapshot;
import com.zallara.watchmap.players.PlayerTracker;
import com.zallara.watchmap.security.AuditLogger;
import com.zallara.watchmap.security.RateLimiter;
import com.zallara.watchmap.security.SessionManager;
import com.zallara.watchmap.storage.AuditLogRepository;
import com.zallara.watchmap.storage.DatabaseManager;
import com.zallara.watchmap.storage.PlayerHistoryRepository;
import com.zallara.watchmap.util.JsonUtil;
import com.zallara.watchmap.util.LocationUtil;
import com.zallara.watchmap.util.SchedulerUtil;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Central HTTP request router for the web API endpoints.
 */
public final class ApiRouter implements HttpHandler {

    /**
     * Dependencies supplied by the constructor. Because handleRequest re-dispatches this same
     * instance, these fields are read by concurrent worker threads.
     */
    private final Plugin plugin;
    private final PluginConfig config;
    private final SessionManager sessionManager;
    private final AuthController authController;
    private final PlayerTracker playerTracker;
    private final InventorySerializer inventorySerializer;
    private final PlayerActionService actionService;
    private final MapManager mapManager;
    private final RenderCache renderCache;
    private final List<AntiCheatBridge> antiCheatBridges;
    private final AuditLogger auditLogger;
    private final AuditLogRepository auditRepo;
    private final PlayerHistoryRepository historyRepo;
    private final Logger logger;
    private final PerformanceManager performanceManager;
    private final DatabaseManager databaseManager;

    /**
     * Three independent limiters: general API calls, tile fetches, and tile misses that may queue
     * a render. Each is keyed per session with its own prefix, so spending one budget does not
     * consume another.
     */
    private final RateLimiter apiRateLimiter;
    private final RateLimiter tileRequestLimiter;
    private final RateLimiter tileAutoRenderLimiter;
    /**
     * Maps "sessionId:world:y" to the last time that slice was requested, so underground views are
     * audited at most once per quiet minute; see maybeAuditUnderground.
     */
    private final ConcurrentHashMap<String, Long> undergroundAuditCooldown = new ConcurrentHashMap<>();
    /**
     * Holds recent inventory and ender chest snapshots under "uuid:inventory" and "uuid:ender".
     * Each entry carries its own expiry, which is checked on read, and the next capture for that
     * key replaces it.
     */
    private final ConcurrentHashMap<String, CachedInventory> inventoryCache = new ConcurrentHashMap<>();
    /**
     * One-second cache of the /status payload. Both fields are volatile but written separately, so
     * two concurrent misses may each rebuild the status, which costs only an extra main-thread
     * read.
     */
    private volatile JsonObject cachedStatus;
    private volatile long cachedStatusUntil;

    /**
     * Both tiles are drawn once at class load. The loading tile's base colour (18, 22, 30) gives
     * grid lines of (30, 34, 44), and the rate-limited tile's (40, 25, 10) gives (52, 37, 24).
     */
    private static final byte[] PLACEHOLDER_TILE = buildPlaceholderPng(18, 22, 30, "LOADING…");
    private static final byte[] RATE_LIMITED_TILE = buildPlaceholderPng(40, 25, 10, "RATE LIMITED");

    /**
     * Draws a 256×256 RGB image filled with the given colour, adds a 16-pixel grid in a slightly
     * lighter shade and the label at the top left, then encodes the result as PNG bytes.
     */
    private static byte[] buildPlaceholderPng(int r, int g, int b, String label) {
        try {
            BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D gfx = img.createGraphics();
            gfx.setColor(new Color(r, g, b));
            gfx.fillRect(0, 0, 256, 256);
            // Subtle grid
            gfx.setColor(new Color(Math.min(255, r + 12), Math.min(255, g + 12), Math.min(255, b + 14)));
            // The grid colour adds 12, 12 and 14 to the channels, clamped at 255 so Color accepts
            // it. i runs from 0 to 256 inclusive, giving 17 lines each way; the lines at 256 fall
            // just outside the 0..255 canvas and draw nothing.
            for (int i = 0; i <= 256; i += 16) {
                gfx.drawLine(i, 0, i, 255);
                gfx.drawLine(0, i, 255, i);
            }
            gfx.setColor(new Color(80, 100, 130));
            gfx.setFont(new Font("Monospaced", Font.BOLD, 11));
            gfx.drawString(label, 4, 14);
            gfx.dispose();
            // The 8192-byte initial size only presizes the stream, which grows if the PNG is
            // larger.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
            ImageIO.write(img, "PNG", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            // If drawing or PNG encoding throws, a fixed embedded PNG is decoded instead, so
            // initializing the static tile fields does not fail.
            return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADklEQVQI12NgYGD4zwAAAhQBBWjCXgAAAABJRU5ErkJggg==");
        }
    }

    /**
     * Stores the collaborators and sizes each limiter over a 60,000 ms window. The API and
     * auto-render limits are floored at 1, and the tile limit is three times the API limit but at
     * least 60. Example: maxApiRequestsPerMinute = 30 gives 30 API calls and max(60, 90) = 90 tile
     * fetches, while 10 gives 10 and 60. These sizes are fixed for the router's lifetime.
     */
    public ApiRouter(Plugin plugin, PluginConfig config, SessionManager sessionManager,
                     AuthController authController, PlayerTracker playerTracker,
                     InventorySerializer inventorySerializer, PlayerActionService actionService,
                     MapManager mapManager, RenderCache renderCache,
                     List<AntiCheatBridge> antiCheatBridges, AuditLogger auditLogger,
                     AuditLogRepository auditRepo, PlayerHistoryRepository historyRepo, Logger logger,
                     PerformanceManager performanceManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.config = config;
        this.sessionManager = sessionManager;
        this.authController = authController;
        this.playerTracker = playerTracker;
        this.inventorySerializer = inventorySerializer;
        this.actionService = actionService;
        this.mapManager = mapManager;
        this.renderCache = renderCache;
        this.antiCheatBridges = antiCheatBridges;
        this.auditLogger = auditLogger;
        this.auditRepo = auditRepo;
        this.historyRepo = historyRepo;
        this.logger = logger;
        this.performanceManager = performanceManager;
        this.databaseManager = databaseManager;
        this.apiRateLimiter = new RateLimiter(Math.max(1, config.maxApiRequestsPerMinute), 60_000L);
        this.tileRequestLimiter = new RateLimiter(Math.max(60, config.maxApiRequestsPerMinute * 3), 60_000L);
        this.tileAutoRenderLimiter = new RateLimiter(Math.max(1, config.maxTileAutoRendersPerMinute), 60_000L);
    }

    /**
     * Entry point for every request, and the order of checks matters. CORS headers are set before
     * the OPTIONS check so preflight replies carry them. OPTIONS, login and setup are answered
     * without a session. Tile paths need a session but are metered only by the tile limiter. Every
     * other path must pass authentication and then the per-session API limiter before routing.
     */
    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // The handlers below block on main-thread futures and file reads, which must not run on
        // Undertow's I/O threads. dispatch re-runs this method on a worker thread, where
        // isInIoThread is false.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }

        String path = exchange.getRelativePath();
        // A missing relative path is treated as the root, which matches no route and ends in the
        // 404 branch after authentication.
        if (path == null) path = "/";

        if (config.corsEnabled) {
            exchange.getResponseHeaders().put(HttpString.tryFromString("Access-Control-Allow-Origin"), "*");
            exchange.getResponseHeaders().put(HttpString.tryFromString("Access-Control-Allow-Headers"), "Authorization, Content-Type");
        }
        // Preflight requests carry no Authorization header, so they are ended with 200 before any
        // auth check.
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod().toString())) {
            exchange.setStatusCode(200);
            exchange.endExchange();
            return;
        }

        // This is a prefix match, so any path starting with "/auth/login" reaches the login
        // handler. It must come before the generic "/auth/" branch below, which needs a session.
        if (path.startsWith("/auth/login")) {
            authController.handleLogin(exchange);
            return;
        }
        if (path.startsWith("/auth/setup")) {
            authController.handleSetup(exchange);
            return;
        }

        // Tiles are handled before the API limiter, so map panning, which fetches many tiles, does
        // not spend the per-session API budget.
        if (path.startsWith("/tiles/")) {
            SessionManager.Session session = requireAuth(exchange);
            if (session == null) return;
            serveTile(exchange, path.substring("/tiles/".length()), session);
            return;
        }

        SessionManager.Session session = requireAuth(exchange);
        if (session == null) return;
        // The key is the session id, so each session has its own budget; a 429 is sent once it is
        // spent.
        if (!apiRateLimiter.tryAcquire("session:" + session.sessionId())) {
            sendError(exchange, 429, "Too many API requests");
            return;
        }

        // Fixed routes use exact matches and parameterised routes use prefixes. "/render/status"
        // is tested before the "/render/world/" prefix, and the two do not overlap.
        if (path.equals("/status")) {
            handleStatus(exchange);
        } else if (path.equals("/config")) {
            handleClientConfig(exchange);
        } else if (path.equals("/worlds")) {
            handleWorlds(exchange);

        } else if (path.equals("/players")) {
            handlePlayers(exchange);
        } else if (path.startsWith("/players/")) {
            handlePlayerDetail(exchange, path, session);

        } else if (path.equals("/render/status")) {
            handleRenderStatus(exchange);
        } else if (path.equals("/performance")) {
            handlePerformance(exchange);
        } else if (path.startsWith("/render/world/")) {
            handleStartRender(exchange, path, session);

        } else if (path.equals("/anticheat/alerts")) {
            handleAntiCheatAlerts(exchange, session);

        } else if (path.equals("/audit")) {
            handleAuditLog(exchange, session);

        } else if (path.startsWith("/auth/")) {
            handleAuthRoutes(exchange, path, session);

        } else if (path.startsWith("/admin/")) {
            handleAdminActions(exchange, path, session);

        } else {
            exchange.setStatusCode(404);
            exchange.getResponseSender().send(JsonUtil.errorJson("Not found"));
        }
    }

    /**
     * Serves the cached snapshot if it is under one second old. Otherwise it builds a new one on
     * the main thread, because the server, world and player queries are main-thread Bukkit API.
     * Timing is recorded and the cache refreshed only on success; a timeout or failure in
     * awaitMain yields 504 and leaves any older cache untouched.
     */
    private void handleStatus(HttpServerExchange exchange) {
        long now = System.currentTimeMillis();
        // Reads the volatile reference once, so the freshness check and the send use the same
        // object.
        JsonObject cached = cachedStatus;
        if (cached != null && now < cachedStatusUntil) {
            sendJson(exchange, JsonUtil.toJson(cached));
            return;
        }
        try {
            long started = System.nanoTime();
            JsonObject o = awaitMain(() -> {
                JsonObject status = new JsonObject();
                status.addProperty("serverName", Bukkit.getServer().getName());
                status.addProperty("version", Bukkit.getVersion());
                status.addProperty("apiVersion", Bukkit.getBukkitVersion());
                status.addProperty("pluginVersion", plugin.getDescription().getVersion());
                status.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
                status.addProperty("maxPlayers", Bukkit.getMaxPlayers());
                status.addProperty("tps", performanceManager.tps());
                status.addProperty("mspt", performanceManager.mspt());
                status.addProperty("loadSheddingState", performanceManager.loadShedder().state().name());
                status.addProperty("renderQueue", mapManager.getQueueSize());
                status.addProperty("renderInFlight", mapManager.getJobsInFlight());

                Runtime rt = Runtime.getRuntime();
                JsonObject mem = new JsonObject();
                // Used heap is total minus free. Integer division by 1,048,576 truncates, so
                // 1,572,863 bytes reports as 1 MB.
                mem.addProperty("usedMb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
                mem.addProperty("totalMb", rt.totalMemory() / (1024 * 1024));
                mem.addProperty("maxMb", rt.maxMemory() / (1024 * 1024));
                status.add("memory", mem);

                JsonArray worlds = new JsonArray();
                for (World w : Bukkit.getWorlds()) worlds.add(w.getName());
                status.add("worlds", worlds);
                return status;
            });
            performanceManager.recordTiming("apiStatus", System.nanoTime() - started);
            cachedStatus = o;
            // Expiry is measured from after the main-thread read completes, so a slow build still
            // gets a full second of reuse.
            cachedStatusUntil = System.currentTimeMillis() + 1000L;
            sendJson(exchange, JsonUtil.toJson(o));
        } catch (Exception e) {
            sendError(exchange, 504, "Timed out reading server status");
        }
    }

    /**
     * Built from config alone without touching game state, so it runs on the worker thread.
     * maxVisibleTiles is a fixed 140, not a config value.
     */
    private void handleClientConfig(HttpServerExchange exchange) {
        JsonObject o = new JsonObject();
        o.addProperty("tileSize", config.tileSize);
        o.addProperty("chunksPerTile", config.chunksPerTile);
        o.addProperty("undergroundEnabled", config.undergroundEnabled);
        o.addProperty("undergroundMinY", config.undergroundMinY);
        o.addProperty("undergroundMaxY", config.undergroundMaxY);
        o.addProperty("showOres", config.showOres);
        o.addProperty("maxVisibleTiles", 140);
        sendJson(exchange, JsonUtil.toJson(o));
    }

    /**
     * World metadata is read inside awaitMain because chunk lists and world time are main-thread
     * state. loadedChunks is the array length at the moment of the read, and a timeout after two
     * seconds gives 504.
     */
    private void handleWorlds(HttpServerExchange exchange) {
        try {
            JsonArray arr = awaitMain(() -> {
                JsonArray worlds = new JsonArray();
                for (World w : Bukkit.getWorlds()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", w.getName());
                    o.addProperty("environment", w.getEnvironment().name());
                    o.addProperty("dimension", LocationUtil.dimensionName(w));
                    o.addProperty("seed", w.getSeed());
                    o.addProperty("time", w.getTime());
                    o.addProperty("loadedChunks", w.getLoadedChunks().length);
                    worlds.add(o);
                }
                return worlds;
            });
            sendJson(exchange, JsonUtil.toJson(arr));
        } catch (Exception e) {
            sendError(exchange, 504, "Timed out reading worlds");
        }
    }

    /**
     * Reads the tracker's own data directly on the worker thread, with no main-thread hop.
     */
    private void handlePlayers(HttpServerExchange exchange) {
        sendJson(exchange, JsonUtil.toJson(playerTracker.getAllAsJson()));
    }

    /**
     * Splits the remainder at the first slash into the UUID and an optional sub-route. Example:
     * "/players/<uuid>/inventory" gives sub "inventory", and "/players/<uuid>" gives an empty sub.
     * Any unrecognised sub falls through to the plain snapshot, so "/players/<uuid>/x" behaves
     * like the bare path.
     */
    private void handlePlayerDetail(HttpServerExchange exchange, String path, SessionManager.Session session) throws Exception {
        String[] parts = path.substring("/players/".length()).split("/", 2);
        String uuidStr = parts[0];
        String sub = parts.length > 1 ? parts[1] : "";
        // Malformed ids are rejected here with 400, before UUID.fromString runs.
        if (!LocationUtil.isValidUuid(uuidStr)) {
            sendError(exchange, 400, "Invalid UUID");
            return;
        }
        UUID uuid = UUID.fromString(uuidStr);
        if ("inventory".equals(sub)) { handleInventory(exchange, uuid, session); return; }
        if ("history".equals(sub)) { handleHistory(exchange, uuid, session); return; }
        if ("enderchest".equals(sub)) { handleEnderChest(exchange, uuid, session); return; }
        // A null snapshot means the tracker holds nothing for this UUID; the reply treats that as
        // the player being offline.
        PlayerSnapshot snap = playerTracker.getSnapshot(uuid);
        if (snap == null) {
            sendError(exchange, 404, "Player not found or offline");
            return;
        }
        sendJson(exchange, JsonUtil.toJson(snap.toJson()));
    }

    /**
     * The role is checked before the feature flag, so a denied request is audited even when the
     * viewer is off. A cache hit under three seconds old is returned without a new audit entry or
     * timing sample. A miss captures the inventory on the main thread, waits up to two seconds,
     * then caches the result and audits the view.
     */
    private void handleInventory(HttpServerExchange exchange, UUID uuid, SessionManager.Session session) throws Exception {
        if (!session.hasRole("MODERATOR")) {
            auditLogger.permissionDenied(session.username(), "inventory:" + uuid);
            sendError(exchange, 403, "Forbidden");
            return;
        }
        if (!config.inventoryEnabled) {
            sendError(exchange, 403, "Inventory viewer disabled");
            return;
        }
        CachedInventory cached = inventoryCache.get(uuid + ":inventory");
        if (cached != null && cached.expiresAt() > System.currentTimeMillis()) {
            sendJson(exchange, JsonUtil.toJson(cached.snapshot().toJson()));
            return;
        }
        long started = System.nanoTime();
        // Bukkit.getPlayer and the inventory read run on the main thread. A null result means the
        // player is not online and becomes 404 below. The second capture argument is false here
        // and true in handleEnderChest.
        CompletableFuture<InventorySnapshot> future = SchedulerUtil.runOnMain(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return null;
            return inventorySerializer.capture(player, false);
        });
        InventorySnapshot snap;
        // On timeout the scheduled capture is not cancelled; its result is dropped and not cached.
        try { snap = future.get(2, TimeUnit.SECONDS); } catch (Exception e) {
            sendError(exchange, 504, "Timeout capturing inventory"); return;
        }
        if (snap == null) { sendError(exchange, 404, "Player offline"); return; }
        performanceManager.recordTiming("inventorySnapshotCapture", System.nanoTime() - started);
        // The expiry is absolute, now plus 3,000 ms, and is compared against the clock on the next
        // read.
        inventoryCache.put(uuid + ":inventory", new CachedInventory(snap, System.currentTimeMillis() + 3000L));
        auditLogger.inventoryViewed(session.username(), uuid.toString());
        sendJson(exchange, JsonUtil.toJson(snap.toJson()));
    }

    /**
     * Mirrors handleInventory with the ADMIN role, the showEnderChest flag, the ":ender" cache key
     * and capture(player, true), so both share one map without clashing.
     */
    private void handleEnderChest(HttpServerExchange exchange, UUID uuid, SessionManager.Session session) throws Exception {
        if (!session.hasRole("ADMIN")) {
            auditLogger.permissionDenied(session.username(), "enderchest:" + uuid);
            sendError(exchange, 403, "Forbidden"); return;
        }
        if (!config.showEnderChest) {
            sendError(exchange, 403, "Ender chest viewing disabled"); return;
        }
        CachedInventory cached = inventoryCache.get(uuid + ":ender");
        if (cached != null && cached.expiresAt() > System.currentTimeMillis()) {
            sendJson(exchange, JsonUtil.toJson(cached.snapshot().toJson()));
            return;
        }
        long started = System.nanoTime();
        CompletableFuture<InventorySnapshot> future = SchedulerUtil.runOnMain(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return null;
            return inventorySerializer.capture(player, true);
        });
        InventorySnapshot snap;
        try { snap = future.get(2, TimeUnit.SECONDS); } catch (Exception e) {
            sendError(exchange, 504, "Timeout"); return;
        }
        if (snap == null) { sendError(exchange, 404, "Player offline"); return; }
        performanceManager.recordTiming("enderChestSnapshotCapture", System.nanoTime() - started);
        inventoryCache.put(uuid + ":ender", new CachedInventory(snap, System.currentTimeMillis() + 3000L));
        auditLogger.enderChestViewed(session.username(), uuid.toString());
        sendJson(exchange, JsonUtil.toJson(snap.toJson()));
    }

    /**
     * Returns at most 200 history rows from the last hour, starting 3,600,000 ms before now.
     */
    private void handleHistory(HttpServerExchange exchange, UUID uuid, SessionManager.Session session) {
        long fromMs = System.currentTimeMillis() - 3_600_000L;
        JsonArray history = historyRepo.getHistory(uuid, fromMs, 200);
        sendJson(exchange, JsonUtil.toJson(history));
    }

    /**
     * Read directly on the worker thread from MapManager and PerformanceManager counters, without
     * the main-thread hop used by /status.
     */
    private void handleRenderStatus(HttpServerExchange exchange) {
        JsonObject o = new JsonObject();
        o.addProperty("queueSize", mapManager.getQueueSize());
        o.addProperty("inFlight", mapManager.getJobsInFlight());
        o.addProperty("totalRendered", mapManager.getTotalRendered());
        o.addProperty("dropped", mapManager.getDroppedRenderRequests());
        o.addProperty("paused", mapManager.isPaused());
        o.addProperty("tps", performanceManager.tps());
        o.addProperty("mspt", performanceManager.mspt());
        o.addProperty("loadSheddingState", performanceManager.loadShedder().state().name());
        sendJson(exchange, JsonUtil.toJson(o));
    }

    private void handlePerformance(HttpServerExchange exchange) {
        JsonObject o = PerformanceDashboardEndpoint.build(performanceManager, mapManager, databaseManager);
        sendJson(exchange, JsonUtil.toJson(o));
    }

    /**
     * Queues the named world's loaded chunks for rendering and replies at once. The main-thread
     * task is only scheduled, not awaited, so the audit entry and OK reply go out before the world
     * lookup runs. If the lookup finds no world, nothing is queued.
     */
    private void handleStartRender(HttpServerExchange exchange, String path, SessionManager.Session session) {
        if (!session.hasRole("ADMIN")) { sendError(exchange, 403, "Forbidden"); return; }
        String worldName = path.substring("/render/world/".length());
        if (!LocationUtil.isValidWorldName(worldName)) {
            sendError(exchange, 400, "Invalid world name"); return;
        }
        SchedulerUtil.runOnMain(plugin, () -> {
            World world = Bukkit.getWorld(worldName);
            if (world == null) return;
            // Stops after config.maxRenderQueueSize chunks. Example: with a limit of 500 and 2,000
            // loaded chunks, the first 500 in getLoadedChunks order are marked dirty. Because the
            // count is incremented before the test, a limit of zero or less still marks one chunk.
            int count = 0;
            for (Chunk chunk : world.getLoadedChunks()) {
                mapManager.markDirty(worldName, chunk.getX(), chunk.getZ());
                if (++count >= config.maxRenderQueueSize) break;
            }
        });
        auditLogger.renderJobStarted(session.username(), worldName);
        sendJson(exchange, JsonUtil.okJson("Render scheduling started for loaded chunks in " + worldName));
    }

    /**
     * Concatenates recent alerts from every registered bridge in list order, without sorting or
     * deduplication.
     */
    private void handleAntiCheatAlerts(HttpServerExchange exchange, SessionManager.Session session) {
        if (!session.hasRole("MODERATOR")) { sendError(exchange, 403, "Forbidden"); return; }
        JsonArray arr = new JsonArray();
        for (AntiCheatBridge bridge : antiCheatBridges) {
            for (AntiCheatAlert alert : bridge.getAllRecentAlerts()) {
                arr.add(alert.toJson());
            }
        }
        sendJson(exchange, JsonUtil.toJson(arr));
    }

    /**
     * The view itself is audited before the 200 most recent entries are read, so that entry may
     * appear in the returned list.
     */
    private void handleAuditLog(HttpServerExchange exchange, SessionManager.Session session) {
        if (!session.hasRole("ADMIN")) { sendError(exchange, 403, "Forbidden"); return; }
        auditLogger.log(session.username(), "AUDIT_LOG_VIEWED", null);
        sendJson(exchange, JsonUtil.toJson(auditRepo.getRecent(200)));
    }

    /**
     * Only three sub-routes are reachable here. Login and setup never arrive, because
     * handleRequest routes them earlier without a session.
     */
    private void handleAuthRoutes(HttpServerExchange exchange, String path, SessionManager.Session session) {
        if (path.equals("/auth/logout")) authController.handleLogout(exchange, session);
        else if (path.equals("/auth/me")) authController.handleStatus(exchange, session);
        else if (path.equals("/auth/change-password")) authController.handleChangePassword(exchange, session);
        else sendError(exchange, 404, "Not found");
    }

    /**
     * Each action checks the caller's role synchronously, then reads the JSON body with the
     * receiver and replies from its callback. Send-message needs MODERATOR; teleport and freeze
     * need ADMIN. The session captured by each lambda supplies the acting username passed to
     * PlayerActionService.
     */
    private void handleAdminActions(HttpServerExchange exchange, String path, SessionManager.Session session) throws Exception {
        if (path.equals("/admin/teleport-to-player")) {
            if (!session.hasRole("ADMIN")) { sendError(exchange, 403, "Forbidden"); return; }
            // The body is read asynchronously and the role is checked before reading it; it is
            // decoded as UTF-8. A missing "uuid" or "message" field, a bad UUID, or any failure in
            // the action service ends in the same 400 reply.
            exchange.getRequestReceiver().receiveFullBytes((ex, bytes) -> {
                try {
                    JsonObject req = JsonUtil.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
                    UUID target = UUID.fromString(req.get("uuid").getAsString());
                    actionService.teleportAdminToPlayer(session.username(), target);
                    sendJson(ex, JsonUtil.okJson("Teleport scheduled"));
                } catch (Exception e) { sendError(ex, 400, "Bad request"); }
            });
        } else if (path.equals("/admin/send-message")) {
            if (!session.hasRole("MODERATOR")) { sendError(exchange, 403, "Forbidden"); return; }
            exchange.getRequestReceiver().receiveFullBytes((ex, bytes) -> {
                try {
                    // Gson parses an empty body to null, and a missing field makes get return
                    // null. Either way the next call throws, and the catch answers 400.
                    JsonObject req = JsonUtil.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
                    UUID target = UUID.fromString(req.get("uuid").getAsString());
                    String msg = req.get("message").getAsString();
                    actionService.sendMessage(session.username(), target, msg);
                    sendJson(ex, JsonUtil.okJson("Message sent"));
                } catch (Exception e) { sendError(ex, 400, "Bad request"); }
            });
        } else if (path.equals("/admin/freeze")) {
            if (!session.hasRole("ADMIN")) { sendError(exchange, 403, "Forbidden"); return; }
            exchange.getRequestReceiver().receiveFullBytes((ex, bytes) -> {
                try {
                    JsonObject req = JsonUtil.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
                    UUID target = UUID.fromString(req.get("uuid").getAsString());
                    // toggleFreeze returns the state after toggling, so the reply tells the client
                    // whether the player is now frozen.
                    boolean frozen = actionService.toggleFreeze(session.username(), target);
                    JsonObject resp = new JsonObject();
                    resp.addProperty("frozen", frozen);
                    sendJson(ex, JsonUtil.toJson(resp));
                } catch (Exception e) { sendError(ex, 400, "Bad request"); }
            });
        } else {
            sendError(exchange, 404, "Not found");
        }
    }

    /**
     * Accepts "world/zoom/tx_tz.png" or "world/underground/y/tx_tz.png". Rate-limited sessions get
     * a 200 image with a 10-second cache, so the map shows a visible tile rather than an error. A
     * cached file is served with an ETag. A missing file gets the loading placeholder with a
     * 3-second cache while a render may be queued.
     */
    private void serveTile(HttpServerExchange exchange, String tilePath, SessionManager.Session session) throws Exception {
        if (!tileRequestLimiter.tryAcquire("tile:" + session.sessionId())) {
            performanceManager.increment("tileRequestsRateLimited");
            sendTileBytes(exchange, RATE_LIMITED_TILE, 10);
            return;
        }
        // Example: "world/underground/-16/3_-2.png" splits into four parts giving y = -16, tx = 3
        // and tz = -2, while "world/2/3_-2.png" gives zoom = 2. Paths with fewer than three parts
        // are rejected before either branch.
        String[] parts = tilePath.split("/");
        if (parts.length < 3) { sendError(exchange, 400, "Invalid tile path"); return; }

        String world = parts[0];
        if (!LocationUtil.isValidWorldName(world)) {
            sendError(exchange, 400, "Invalid world"); return;
        }

        int tx, tz, zoom;
        File tileFile;

        // The underground form needs four parts. "world/underground/3_-2.png" has only three, so
        // it falls to the else branch, where parsing "underground" as a zoom fails with 400.
        if ("underground".equals(parts[1]) && parts.length >= 4) {
            if (!config.undergroundEnabled) {
                sendError(exchange, 403, "Underground layers are disabled"); return;
            }
            // The feature flag is checked before the role, so a disabled layer answers 403 without
            // an audit entry; only a role denial is audited.
            if (config.undergroundRequireAdmin && !session.hasRole("ADMIN")) {
                auditLogger.permissionDenied(session.username(), "underground:" + world);
                sendError(exchange, 403, "Forbidden");
                return;
            }
            int y;
            try {
                y = Integer.parseInt(parts[2]);
                // replace strips every ".png" occurrence, and a name without an underscore makes
                // coords[1] throw. Both kinds of bad input land in the catch as 400.
                String[] coords = parts[3].replace(".png", "").split("_");
                tx = Integer.parseInt(coords[0]);
                tz = Integer.parseInt(coords[1]);
            } catch (Exception e) { sendError(exchange, 400, "Invalid tile coords"); return; }
            // Both ends are inclusive: with a range of -64..64, y = 64 is served and y = 65 is
            // rejected.
            if (y < config.undergroundMinY || y > config.undergroundMaxY) {
                sendError(exchange, 400, "Y slice outside configured range"); return;
            }
            // Audited before the file check, so requests that receive only the placeholder are
            // recorded too.
            maybeAuditUnderground(session, world, y);
            tileFile = renderCache.getUndergroundTileFile(world, y, tx, tz);
            if (!tileFile.exists()) {
                // Queuing is best effort and does not change the reply; the placeholder goes out
                // whether or not a job was queued.
                maybeQueueAutoRender(session, () ->
                    SchedulerUtil.runOnMain(plugin, () -> mapManager.submitYSliceJob(world, tx, tz, y, true)));
                sendPlaceholderTile(exchange, 3);
                return;
            }
        } else {
            try {
                zoom = Integer.parseInt(parts[1]);
                String[] coords = parts[2].replace(".png", "").split("_");
                tx = Integer.parseInt(coords[0]);
                tz = Integer.parseInt(coords[1]);
            } catch (Exception e) { sendError(exchange, 400, "Invalid tile coords"); return; }
            // The zoom value goes to the cache lookup without a range check here.
            tileFile = renderCache.getTileFile(world, zoom, tx, tz);
            if (!tileFile.exists()) {
                maybeQueueAutoRender(session, () ->
                    SchedulerUtil.runOnMain(plugin, () -> mapManager.submitRenderJob(world, tx, tz, true)));
                sendPlaceholderTile(exchange, 3); return;
            }
        }

        if (!tileFile.exists()) {
            exchange.setStatusCode(404);
            sendPlaceholderTile(exchange, 5);
            return;
        }
        // The ETag combines file size and modification time. Example: a 48,213-byte file with
        // lastModified 123456 gives "48213-123456" in quotes. A re-render changes the time, so
        // clients fetch the new file.
        String etag = "\"" + tileFile.length() + "-" + tileFile.lastModified() + "\"";
        String requestEtag = exchange.getRequestHeaders().getFirst(Headers.IF_NONE_MATCH);
        exchange.getResponseHeaders().put(Headers.ETAG, etag);
        exchange.getResponseHeaders().put(Headers.CACHE_CONTROL, "public, max-age=86400");
        // Only an exact single-value match yields 304. A header listing several tags or using a
        // weak prefix counts as a miss, and the full file is sent.
        if (etag.equals(requestEtag)) {
            exchange.setStatusCode(304);
            exchange.endExchange();
            return;
        }
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "image/png");
        exchange.getResponseSender().send(ByteBuffer.wrap(Files.readAllBytes(tileFile.toPath())));
    }

    /**
     * Two gates, in order: MapManager must allow web-triggered renders, then the per-session
     * auto-render limiter must grant a token. The limiter is consulted only when the first gate
     * passes, so a refusal there consumes no budget. Exceptions from scheduling are swallowed, so
     * a failed queue attempt does not break the tile reply.
     */
    private void maybeQueueAutoRender(SessionManager.Session session, Runnable queueAction) {
        if (!mapManager.canAutoRenderFromWeb()) return;
        if (!tileAutoRenderLimiter.tryAcquire("tile-auto:" + session.sessionId())) return;
        try {
            queueAction.run();
        } catch (Exception ignored) {
        }
    }

    private static void sendPlaceholderTile(HttpServerExchange exchange, int cacheSeconds) {
        sendTileBytes(exchange, PLACEHOLDER_TILE, cacheSeconds);
    }

    /**
     * Sends the given PNG with status 200 and a public cache lifetime in seconds. It is used for
     * both the placeholder and the rate-limited image.
     */
    private static void sendTileBytes(HttpServerExchange exchange, byte[] png, int cacheSeconds) {
        exchange.setStatusCode(200);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "image/png");
        exchange.getResponseHeaders().put(Headers.CACHE_CONTROL, "public, max-age=" + cacheSeconds);
        exchange.getResponseSender().send(ByteBuffer.wrap(png));
    }

    /**
     * Looks for a bearer token in the Authorization header first, then falls back to the first
     * "token=" query parameter. On failure it writes the 401 JSON reply itself and returns null,
     * so callers only need to return.
     */
    private SessionManager.Session requireAuth(HttpServerExchange exchange) {
        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        String token = SessionManager.extractBearer(authHeader);
        if (token == null) {
            String qs = exchange.getQueryString();
            if (qs != null && qs.contains("token=")) {
                // Parameters are matched by prefix after splitting on "&", so "xtoken=..." is
                // skipped. substring(6) drops the six characters of "token=" before URL-decoding,
                // which turns "a%2Bb" into "a+b".
                for (String p : qs.split("&")) {
                    if (p.startsWith("token=")) {
                        token = URLDecoder.decode(p.substring(6), StandardCharsets.UTF_8);
                        break;
                    }
                }
            }
        }
        SessionManager.Session session = sessionManager.validate(token);
        if (session == null) {
            exchange.setStatusCode(401);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            exchange.getResponseSender().send(JsonUtil.errorJson("Unauthorized"));
            return null;
        }
        return session;
    }

    /**
     * put stores the current time and returns the previous one, so the timestamp is refreshed on
     * every request. An audit entry is written on the first view or after a gap of more than 60
     * seconds. Example: views at 0 s, 50 s and 100 s are audited once, since each gap is 50 s; a
     * view at 170 s after the one at 100 s is audited again.
     */
    private void maybeAuditUnderground(SessionManager.Session session, String world, int y) {
        long now = System.currentTimeMillis();
        String key = session.sessionId() + ":" + world + ":" + y;
        Long previous = undergroundAuditCooldown.put(key, now);
        if (previous == null || now - previous > 60_000L) {
            auditLogger.undergroundViewed(session.username(), world, y);
        }
        // Each call sweeps the whole map and drops keys idle for over 120 seconds. The key just
        // written is never removed, because its age is zero.
        undergroundAuditCooldown.entrySet().removeIf(e -> now - e.getValue() > 120_000L);
    }

    /**
     * Runs the supplier through SchedulerUtil.runOnMain and blocks the calling worker thread for
     * at most two seconds. A timeout, or an exception from the supplier, surfaces as an exception
     * that the callers turn into 504.
     */
    private <T> T awaitMain(Supplier<T> supplier) throws Exception {
        return SchedulerUtil.runOnMain(plugin, supplier).get(2, TimeUnit.SECONDS);
    }

    /**
     * Pairs a snapshot with its absolute expiry time in epoch milliseconds.
     */
    private record CachedInventory(InventorySnapshot snapshot, long expiresAt) {}

    /**
     * Shared success writer that sets status 200 and a UTF-8 JSON content type. The send ends the
     * exchange, so callers return right after it.
     */
    private static void sendJson(HttpServerExchange exchange, String json) {
        exchange.setStatusCode(200);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        exchange.getResponseSender().send(json);
    }

    /**
     * Same as sendJson, but with the caller's status and the message wrapped by
     * JsonUtil.errorJson.
     */
    private static void sendError(HttpServerExchange exchange, int status, String message) {
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        exchange.getResponseSender().send(JsonUtil.errorJson(message));
    }
}
