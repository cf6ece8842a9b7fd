/*
 * Holds one immutable snapshot of every setting that ConfigManager reads, grouped by the YAML
 * section each key comes from. All fields are public final and set only in the single constructor,
 * so a reload builds a new object instead of changing this one. The Java memory model makes final
 * values visible to any thread that obtains the reference after construction. The class does no
 * parsing, defaulting or validation of its own; key names and fallbacks live in
 * ConfigManager.load().
 */
package com.zallara.watchmap.config;

public final class PluginConfig {

    // ── plugin ────────────────────────────────────────────────────────────────
    public final boolean debug;
    /**
     * Read from plugin.language with default "en". It is stored as a free string with no check
     * against any list of languages.
     */
    public final String  language;

    // ── web ───────────────────────────────────────────────────────────────────
    public final boolean webEnabled;
    public final String  bindAddress;
    /**
     * Read from web.port with getInt, default 8127. Any int is accepted here, including values
     * outside the TCP range 0 to 65535.
     */
    public final int     port;
    /**
     * When web.public-url is absent, this holds the empty string rather than null.
     */
    public final String  publicUrl;
    public final boolean requireLogin;
    public final boolean setupTokenEnabled;
    /**
     * Read from web.session-timeout-minutes with default 120, which is two hours if the value is
     * treated as minutes.
     */
    public final int     sessionTimeoutMinutes;
    public final boolean websocketEnabled;
    public final boolean corsEnabled;
    /**
     * Read from web.max-websocket-clients with default 20. Zero or negative values are stored
     * unchanged.
     */
    public final int     maxWebsocketClients;

    // ── security ──────────────────────────────────────────────────────────────
    public final int     bcryptCost;
    /**
     * Read from security.rate-limit-login-attempts with default 5. Paired by name with
     * rateLimitWindowSeconds below (default 60), the defaults read as 5 attempts per 60 seconds.
     */
    public final int     rateLimitLoginAttempts;
    public final int     rateLimitWindowSeconds;
    public final boolean auditLogEnabled;
    public final boolean exposePlayerIp;
    public final String  defaultAdminUsername;
    /**
     * Read from security.default-admin-password with a literal fallback. It is kept as a String
     * like every other text field here.
     */
    public final String  defaultAdminPassword;

    // ── map ───────────────────────────────────────────────────────────────────
    public final boolean mapEnabled;
    public final String  defaultMode;
    /**
     * tileSize (default 128) and chunksPerTile (default 1) are independent ints, and no relation
     * between them is enforced.
     */
    public final int     tileSize;
    public final int     chunksPerTile;
    public final int     renderIntervalTicks;
    public final int     maxRenderJobsPerTick;
    /**
     * Read from map.max-render-threads with default 2. It is stored as read, with no lower or
     * upper bound.
     */
    public final int     maxRenderThreads;
    public final boolean cacheEnabled;
    /**
     * Read from map.cache-folder with default "tiles". The path text is stored exactly as given.
     */
    public final String  cacheFolder;
    public final boolean updateOnBlockChange;
    public final boolean fullRenderOnStartup;
    /**
     * A long read with getLong from map.dirty-debounce-ms, default 1000.
     */
    public final long    dirtyDebounceMs;

    // ── underground ───────────────────────────────────────────────────────────
    public final boolean undergroundEnabled;
    public final boolean showOres;
    public final boolean showContainers;
    public final boolean undergroundRequireAdmin;
    /**
     * undergroundMinY defaults to -64 and undergroundMaxY to 64. Nothing here ensures that min is
     * less than or equal to max.
     */
    public final int     undergroundMinY;
    public final int     undergroundMaxY;

    // ── players ───────────────────────────────────────────────────────────────
    public final boolean playersEnabled;
    public final int     updateIntervalTicks;
    /**
     * A double read from players.movement-threshold-blocks with default 0.25.
     */
    public final double  movementThreshold;
    public final boolean sendHealth;
    public final boolean sendInventoryPreview;
    public final boolean storeHistory;
    /**
     * historyIntervalSeconds (default 5) and historyRetentionHours (default 24) use different
     * units. At the defaults, one retention span holds 24 × 3600 / 5 = 17,280 intervals.
     */
    public final int     historyIntervalSeconds;
    public final int     historyRetentionHours;

    // ── inventory ─────────────────────────────────────────────────────────────
    public final boolean inventoryEnabled;
    public final boolean showEnderChest;
    public final boolean allowEditing;
    public final boolean includeNbtSummary;
    /**
     * Read from inventory.max-lore-lines with default 8. Zero or negative values pass through
     * unchanged.
     */
    public final int     maxLoreLines;

    // ── anticheat ─────────────────────────────────────────────────────────────
    public final boolean anticheatEnabled;
    public final boolean grimEnabled;
    /**
     * anticheat.grim.required defaults to false while anticheat.grim.enabled defaults to true. The
     * two are independent booleans, and no combination is rejected.
     */
    public final boolean grimRequired;
    public final boolean internalSignalsEnabled;
    public final boolean autoPunish;
    /**
     * Read from anticheat.alert-retention-hours with default 48.
     */
    public final int     alertRetentionHours;

    // ── performance ──────────────────────────────────────────────────────────
    public final double  hardDisableRenderTps;
    /**
     * slowRenderTps (default 17.5) sits above hardDisableRenderTps (default 16.0). The constructor
     * accepts them in either order, and because they are adjacent double parameters, swapping them
     * at the call site compiles.
     */
    public final double  slowRenderTps;
    public final int     maxApiRequestsPerMinute;
    public final int     maxRenderQueueSize;
    public final int     maxRenderJobsInFlight;
    /**
     * Read from performance.max-tile-auto-renders-per-minute with default 120.
     */
    public final int     maxTileAutoRendersPerMinute;
    public final boolean autoRenderMissingTiles;
    /**
     * Read from performance.min-tile-auto-render-tps with default 16.0, the same default as
     * hardDisableRenderTps.
     */
    public final double  minTileAutoRenderTps;
    /**
     * A long read from performance.low-memory-pause-render-mb with default 64.
     */
    public final long    lowMemoryPauseRenderMb;

    /**
     * The positional parameter list must stay in step with the call in ConfigManager.load().
     * Adding a setting means adding a field, a parameter here, an assignment below, and a key read
     * with its fallback there.
     */
    public PluginConfig(
        // plugin
        boolean debug, String language,
        // web
        boolean webEnabled, String bindAddress, int port, String publicUrl,
        boolean requireLogin, boolean setupTokenEnabled, int sessionTimeoutMinutes,
        boolean websocketEnabled, boolean corsEnabled, int maxWebsocketClients,
        // security
        int bcryptCost, int rateLimitLoginAttempts, int rateLimitWindowSeconds,
        boolean auditLogEnabled, boolean exposePlayerIp,
        String defaultAdminUsername, String defaultAdminPassword,
        // map
        boolean mapEnabled, String defaultMode, int tileSize, int chunksPerTile,
        int renderIntervalTicks, int maxRenderJobsPerTick, int maxRenderThreads,
        boolean cacheEnabled, String cacheFolder, boolean updateOnBlockChange,
        boolean fullRenderOnStartup, long dirtyDebounceMs,
        // underground
        boolean undergroundEnabled, boolean showOres, boolean showContainers,
        boolean undergroundRequireAdmin, int undergroundMinY, int undergroundMaxY,
        // players
        boolean playersEnabled, int updateIntervalTicks, double movementThreshold,
        boolean sendHealth, boolean sendInventoryPreview, boolean storeHistory,
        int historyIntervalSeconds, int historyRetentionHours,
        // inventory
        boolean inventoryEnabled, boolean showEnderChest, boolean allowEditing,
        boolean includeNbtSummary, int maxLoreLines,
        // anticheat
        boolean anticheatEnabled, boolean grimEnabled, boolean grimRequired,
        boolean internalSignalsEnabled, boolean autoPunish, int alertRetentionHours,
        // performance
        double hardDisableRenderTps, double slowRenderTps,
        int maxApiRequestsPerMinute, int maxRenderQueueSize, int maxRenderJobsInFlight,
        int maxTileAutoRendersPerMinute, boolean autoRenderMissingTiles,
        double minTileAutoRenderTps, long lowMemoryPauseRenderMb
    ) {
        // Each parameter is copied straight into its field with no conversion. String references
        // are stored as given, not copied.
        this.debug                        = debug;
        this.language                     = language;
        this.webEnabled                   = webEnabled;
        this.bindAddress                  = bindAddress;
        this.port                         = port;
        this.publicUrl                    = publicUrl;
        this.requireLogin                 = requireLogin;
        this.setupTokenEnabled            = setupTokenEnabled;
        this.sessionTimeoutMinutes        = sessionTimeoutMinutes;
        this.websocketEnabled             = websocketEnabled;
        this.corsEnabled                  = corsEnabled;
        this.maxWebsocketClients          = maxWebsocketClients;
        this.bcryptCost                   = bcryptCost;
        this.rateLimitLoginAttempts       = rateLimitLoginAttempts;
        this.rateLimitWindowSeconds       = rateLimitWindowSeconds;
        this.auditLogEnabled              = auditLogEnabled;
        this.exposePlayerIp               = exposePlayerIp;
        this.defaultAdminUsername         = defaultAdminUsername;
        this.defaultAdminPassword         = defaultAdminPassword;
        this.mapEnabled                   = mapEnabled;
        this.defaultMode                  = defaultMode;
        this.tileSize                     = tileSize;
        this.chunksPerTile                = chunksPerTile;
        this.renderIntervalTicks          = renderIntervalTicks;
        this.maxRenderJobsPerTick         = maxRenderJobsPerTick;
        this.maxRenderThreads             = maxRenderThreads;
        this.cacheEnabled                 = cacheEnabled;
        this.cacheFolder                  = cacheFolder;
        this.updateOnBlockChange          = updateOnBlockChange;
        this.fullRenderOnStartup          = fullRenderOnStartup;
        this.dirtyDebounceMs              = dirtyDebounceMs;
        this.undergroundEnabled           = undergroundEnabled;
        this.showOres                     = showOres;
        this.showContainers               = showContainers;
        this.undergroundRequireAdmin      = undergroundRequireAdmin;
        this.undergroundMinY              = undergroundMinY;
        this.undergroundMaxY              = undergroundMaxY;
        this.playersEnabled               = playersEnabled;
        this.updateIntervalTicks          = updateIntervalTicks;
        this.movementThreshold            = movementThreshold;
        this.sendHealth                   = sendHealth;
        this.sendInventoryPreview         = sendInventoryPreview;
        this.storeHistory                 = storeHistory;
        this.historyIntervalSeconds       = historyIntervalSeconds;
        this.historyRetentionHours        = historyRetentionHours;
        this.inventoryEnabled             = inventoryEnabled;
        this.showEnderChest               = showEnderChest;
        this.allowEditing                 = allowEditing;
        this.includeNbtSummary            = includeNbtSummary;
        this.maxLoreLines                 = maxLoreLines;
        this.anticheatEnabled             = anticheatEnabled;
        this.grimEnabled                  = grimEnabled;
        this.grimRequired                 = grimRequired;
        this.internalSignalsEnabled       = internalSignalsEnabled;
        this.autoPunish                   = autoPunish;
        this.alertRetentionHours          = alertRetentionHours;
        this.hardDisableRenderTps         = hardDisableRenderTps;
        this.slowRenderTps                = slowRenderTps;
        this.maxApiRequestsPerMinute      = maxApiRequestsPerMinute;
        this.maxRenderQueueSize           = maxRenderQueueSize;
        this.maxRenderJobsInFlight        = maxRenderJobsInFlight;
        this.maxTileAutoRendersPerMinute  = maxTileAutoRendersPerMinute;
        this.autoRenderMissingTiles       = autoRenderMissingTiles;
        this.minTileAutoRenderTps         = minTileAutoRenderTps;
        this.lowMemoryPauseRenderMb       = lowMemoryPauseRenderMb;
    }
}
