/*
 * Plugin entry point that builds and wires the services on enable and stops them on disable.
 * onEnable builds objects in dependency order: config, performance manager, the database with
 * migrations, security, player services, the map pipeline, optional anti-cheat bridges and the
 * optional web layer. It then links them through callbacks: tracker snapshots go to the hub and
 * the signal monitor, and alerts and rendered tiles go to the hub. After that it starts the
 * tracker and map scheduler, registers the listener and command, and schedules periodic cleanup.
 * Services tied to disabled config flags stay null, and their consumers check for null.
 */
package com.zallara.watchmap;

import com.zallara.watchmap.anticheat.AntiCheatBridge;
import com.zallara.watchmap.anticheat.GrimBridge;
import com.zallara.watchmap.anticheat.InternalSignalMonitor;
import com.zallara.watchmap.commands.WatchMapCommand;
import com.zallara.watchmap.config.ConfigManager;
import com.zallara.watchmap.config.PluginConfig;
import com.zallara.watchmap.map.MapManager;
import com.zallara.watchmap.map.RenderCache;
import com.zallara.watchmap.performance.PerformanceManager;
import com.zallara.watchmap.players.InventorySerializer;
import com.zallara.watchmap.players.PlayerActionService;
import com.zallara.watchmap.players.PlayerTracker;
import com.zallara.watchmap.security.AuditLogger;
import com.zallara.watchmap.security.AuthService;
import com.zallara.watchmap.security.PasswordHasher;
import com.zallara.watchmap.security.RateLimiter;
import com.zallara.watchmap.security.SessionManager;
import com.zallara.watchmap.storage.AuditLogRepository;
import com.zallara.watchmap.storage.DatabaseManager;
import com.zallara.watchmap.storage.MigrationManager;
import com.zallara.watchmap.storage.PlayerHistoryRepository;
import com.zallara.watchmap.util.SchedulerUtil;
import com.zallara.watchmap.web.ApiRouter;
import com.zallara.watchmap.web.AuthController;
import com.zallara.watchmap.web.WebServer;
import com.zallara.watchmap.web.WebSocketHub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * SNKAWatchMapPlugin — root plugin instance.
 *
 * Startup order:
 *   1. Load config
 *   2. Init PerformanceManager
 *   3. Open database, run migrations
 *   4. Build security layer
 *   5. Build player services
 *   6. Build map pipeline
 *   7. Start anti-cheat bridges
 *   8. Start web layer (web server + WS hub)
 *   9. Register Bukkit event listeners
 *  10. Register commands
 *  11. Start cleanup tasks
 */
public final class SNKAWatchMapPlugin extends JavaPlugin {

    // Core services
    private ConfigManager         configManager;
    /**
     * Opened in onEnable; onDisable closes it after the tracker, map manager and web server are
     * stopped.
     */
    private DatabaseManager       db;
    private MigrationManager      migrations;
    private AuditLogRepository    auditRepo;
    private PlayerHistoryRepository historyRepo;
    private PerformanceManager    performanceManager;

    // Security
    private PasswordHasher        passwordHasher;
    /**
     * Shared by both AuthService instances; the periodic cleanup evicts stale entries from it.
     */
    private RateLimiter           loginRateLimiter;
    private AuthService           authService;
    private SessionManager        sessionManager;
    private AuditLogger           auditLogger;

    // Players
    private PlayerTracker         playerTracker;
    private InventorySerializer   inventorySerializer;
    private PlayerActionService   actionService;

    // Map
    private RenderCache           renderCache;
    private MapManager            mapManager;

    // Anti-cheat
    private GrimBridge            grimBridge;
    /**
     * Stays null unless anti-cheat and internal signals are both enabled.
     */
    private InternalSignalMonitor internalMonitor;

    // Web
    private WebSocketHub          wsHub;
    /**
     * Null when the web layer is disabled; onDisable and the final enable log check for that.
     */
    private WebServer             webServer;

    // Cleanup task
    private BukkitTask cleanupTask;

    @Override
    public void onEnable() {
        Logger log = getLogger();
        log.info("Starting SNKAWatchMap v" + getDescription().getVersion() + "...");

        // -- 1. Config --------------------------------------------------------
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        // load must run before get so that cfg holds the values read from disk; this cfg object is
        // the one captured by the constructors and lambdas below.
        configManager.load();
        PluginConfig cfg = configManager.get();

        // -- 2. PerformanceManager --------------------------------------------
        // Initialised before the services that take it in their constructors.
        performanceManager = new PerformanceManager(this, cfg, log);
        performanceManager.start();
        // Extract bundled web resources to the data folder.
        extractWebResources();

        // -- 3. Database -------------------------------------------------------
        db = new DatabaseManager(getDataFolder(), log,
                getConfig().getInt("database.batch-size", 50),
                getConfig().getInt("database.flush-interval-seconds", 5));
        // The batch size and flush interval passed above are read straight from the Bukkit config,
        // defaulting to 50 and 5 seconds when the keys are missing. Migrations run right after
        // opening so the repositories below see the current schema.
        db.open();
        migrations = new MigrationManager(db, log);
        migrations.migrate();
        auditRepo   = new AuditLogRepository(db);
        historyRepo = new PlayerHistoryRepository(db);

        // -- 4. Security -------------------------------------------------------
        passwordHasher   = new PasswordHasher(cfg.bcryptCost);
        // The window is converted to milliseconds; for example, a 300-second window becomes
        // 300,000 ms.
        loginRateLimiter = new RateLimiter(cfg.rateLimitLoginAttempts,
                                           cfg.rateLimitWindowSeconds * 1000L);
        auditLogger      = new AuditLogger(auditRepo, log, cfg.auditLogEnabled);
        // This instance is used only for the owner check and the asynchronous default-admin
        // creation; authService below is built separately.
        AuthService initAuth = new AuthService(db, passwordHasher, loginRateLimiter, auditLogger, log);

        // Create the default admin asynchronously when no owner exists yet.
        boolean defaultAdminCreationScheduled = false;
        // The flag records that admin creation was scheduled, so setup-token generation is skipped
        // later in onEnable.
        if (!initAuth.ownerExists()) {
            defaultAdminCreationScheduled = true;
            SchedulerUtil.runAsync(this, () -> {
                // A null return means success; any other value is an error message, which is
                // logged.
                String err = initAuth.createDefaultAdmin(cfg.defaultAdminUsername, cfg.defaultAdminPassword);
                if (err == null) {
                    log.warning("Default admin account '" + cfg.defaultAdminUsername + "' created automatically.");
                    log.warning("*** CRITICAL: Log in and change the default password immediately! ***");
                    log.warning("*** Default credentials: username = " + cfg.defaultAdminUsername
                            + ", password = (as set in config.yml) ***");
                } else {
                    log.warning("Could not create default admin: " + err);
                }
            });
        }
        authService       = new AuthService(db, passwordHasher, loginRateLimiter, auditLogger, log);
        sessionManager    = new SessionManager(db, passwordHasher, cfg.sessionTimeoutMinutes);

        // -- 5. Players --------------------------------------------------------
        playerTracker      = new PlayerTracker(this, cfg, historyRepo, log, performanceManager);
        inventorySerializer = new InventorySerializer(cfg);
        actionService      = new PlayerActionService(this, auditLogger);

        // -- 6. Map ------------------------------------------------------------
        renderCache = new RenderCache(getDataFolder(), cfg.cacheFolder, log);
        mapManager  = new MapManager(this, cfg, renderCache, log, performanceManager);

        // -- 7. Anti-cheat -----------------------------------------------------
        List<AntiCheatBridge> bridges = new ArrayList<>();
        // Each enabled bridge is started and added to the list handed to ApiRouter. With
        // anti-cheat disabled, the list stays empty and both bridge fields stay null.
        if (cfg.anticheatEnabled) {
            if (cfg.grimEnabled) {
                grimBridge = new GrimBridge(this, log, cfg.alertRetentionHours);
                grimBridge.start();
                bridges.add(grimBridge);
            }
            if (cfg.internalSignalsEnabled) {
                internalMonitor = new InternalSignalMonitor(this, log, cfg.alertRetentionHours);
                internalMonitor.start();
                bridges.add(internalMonitor);
            }
        }

        // -- 8. Web (only when enabled) ---------------------------------------
        if (cfg.webEnabled) {
            AuthController authController = new AuthController(authService, sessionManager, auditLogger);
            // The messages-per-second limit is read from the Bukkit config and defaults to 20.
            wsHub = new WebSocketHub(this, sessionManager, cfg.maxWebsocketClients,
                    getConfig().getInt("websocket.max-messages-per-second", 20), log, performanceManager);
            // Wire the live client count from WebSocketHub into MapManager.
            mapManager.setWebClientCountSupplier(wsHub::getConnectionCount);
            ApiRouter apiRouter = new ApiRouter(this, cfg, sessionManager, authController,
                    playerTracker, inventorySerializer, actionService,
                    mapManager, renderCache, bridges, auditLogger, auditRepo, historyRepo, log,
                    performanceManager, db);
            File webRoot = new File(getDataFolder(), "web");
            webServer = new WebServer(cfg, apiRouter, wsHub, webRoot, log);
            // Start the HTTP listeners now; a failure is logged and startup continues.
            try {
                webServer.start();
            } catch (Exception e) {
                // After a failed start, webServer is still non-null, so the dashboard URL is still
                // logged and stop is still called in onDisable.
                log.severe("Failed to start web server: " + e.getMessage());
            }
            mapManager.setOnTileRendered(update -> {
                // Only surface tiles are pushed to dashboard clients; underground renders are not
                // broadcast.
                if (!update.underground() && wsHub != null) {
                    wsHub.broadcastTileDirty(update.world(), update.tileX(), update.tileZ());
                }
            });
        }

        // -- 9. Snapshot dispatch --------------------------------------------
        // Broadcast each snapshot to connected WebSocket dashboard clients,
        // then feed the InternalSignalMonitor.
        playerTracker.setOnUpdate(snap -> {
            if (wsHub != null) wsHub.broadcastPlayerUpdate(snap);
            if (internalMonitor != null) internalMonitor.analyze(snap);
        });

        // Push new anticheat alerts to connected WS clients immediately
        if (internalMonitor != null) {
            // Registered only when the monitor exists; the hub null check covers the case where
            // anti-cheat is on but the web layer is off.
            internalMonitor.setOnAlert(alert -> {
                if (wsHub != null) wsHub.broadcastAntiCheatAlert(alert);
            });
        }

        // -- 10. Start tracker + map scheduler --------------------------------
        playerTracker.start();
        // The tracker always starts, but the map scheduler starts only when the map is enabled.
        // The map manager still exists either way, so block events keep marking chunks dirty.
        if (cfg.mapEnabled) mapManager.start();

        // -- 11. Events + Commands --------------------------------------------
        EventListener listener = new EventListener(
                playerTracker, actionService, mapManager, wsHub, internalMonitor);
        // The listener receives wsHub and internalMonitor as they are at this point, so either may
        // be null.
        getServer().getPluginManager().registerEvents(listener, this);

        WatchMapCommand cmd = new WatchMapCommand(this);
        getCommand("snkawatchmap").setExecutor(cmd);
        getCommand("snkawatchmap").setTabCompleter(cmd);

        // -- 12. Setup token (if enabled and owner doesn't exist yet) ----------
        // Only generate a token when the default admin was NOT scheduled for
        // creation — if defaultAdminCreationScheduled is true the admin account
        // is being created asynchronously.
        if (cfg.setupTokenEnabled && !defaultAdminCreationScheduled) {
            authService.generateSetupTokenIfNeeded();
        }

        // -- 13. Periodic cleanup ---------------------------------------------
        // Run every 10 minutes (12000 ticks). All DB work executed async so it
        // never blocks the server tick thread.
        cleanupTask = SchedulerUtil.repeat(this, 12000L, 12000L, () ->
            SchedulerUtil.runAsync(this, () -> {
                sessionManager.purgeExpired();
                loginRateLimiter.evictStale();
                // This is a cutoff timestamp, not a duration. The long literal keeps the product in
                // long arithmetic: 72 h gives 259,200,000 ms before now.
                long retentionMs = System.currentTimeMillis() - cfg.historyRetentionHours * 3_600_000L;
                historyRepo.purgeOlderThan(retentionMs);
            })
        );

        log.info("SNKAWatchMap enabled. Dashboard: " +
                 (webServer != null ? webServer.getDashboardUrl() : "disabled"));
    }

    @Override
    public void onDisable() {
        getLogger().info("Shutting down SNKAWatchMap...");
        // Cancelled first so that no further cleanup runs are scheduled during shutdown. Each
        // field is null-checked because its feature may be disabled or onEnable may not have
        // reached it.
        if (cleanupTask != null)         cleanupTask.cancel();
        if (playerTracker != null)       playerTracker.stop();
        if (mapManager != null)          mapManager.stop();
        if (grimBridge != null)          grimBridge.stop();
        if (webServer != null)           webServer.stop();
        if (db != null)                  db.close();
        // Stopped last, matching its early start in onEnable.
        if (performanceManager != null)  performanceManager.stop();
        getLogger().info("SNKAWatchMap disabled.");
    }

    public void reloadPluginConfig() {
        // Only reloads the ConfigManager and logs; no service is restarted or rebuilt here.
        configManager.load();
        getLogger().info("Config reloaded.");
    }

    // -- Resource extraction ------------------------------------------------

    private void extractWebResources() {
        // Writes the three dashboard files into the data folder's web directory, which WebServer
        // receives as its root.
        extractResource("web/index.html", "web/index.html");
        extractResource("web/app.js", "web/app.js");
        extractResource("web/style.css", "web/style.css");
    }

    private void extractResource(String resourcePath, String destRelative) {
        // An existing file at the destination is overwritten on every enable, because
        // FileOutputStream truncates it.
        File dest = new File(getDataFolder(), destRelative);
        // Creates the web directory on first run. The return value is ignored; a failure surfaces
        // as an IOException when the output stream is opened.
        dest.getParentFile().mkdirs();
        try (InputStream in = getResource(resourcePath)) {
            // getResource returns null when the path is not in the plugin jar; that case is logged
            // and skipped.
            if (in == null) {
                getLogger().warning("Missing bundled resource: " + resourcePath);
                return;
            }
            try (OutputStream out = new FileOutputStream(dest)) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            // Extraction failures are logged and do not stop startup.
            getLogger().warning("Failed to extract " + resourcePath + ": " + e.getMessage());
        }
    }

    // -- Getters ------------------------------------------------------------
    public WebServer          getWebServer()          { return webServer; }
    /**
     * These getters return the fields as they are, so each is null before onEnable assigns it, and
     * the web server and hub stay null when the web layer is disabled.
     */
    public MapManager         getMapManager()         { return mapManager; }
    public RenderCache        getRenderCache()        { return renderCache; }
    public AuthService        getAuthService()        { return authService; }
    public AuditLogger        getAuditLogger()        { return auditLogger; }
    public ConfigManager      getConfigManager()      { return configManager; }
    public PerformanceManager getPerformanceManager() { return performanceManager; }
    public WebSocketHub       getWebSocketHub()       { return wsHub; }
    public DatabaseManager    getDatabaseManager()    { return db; }
}
