/*
 * Turns block-change notifications into throttled, deduplicated tile renders, and also renders
 * single tiles on request. Chunk coordinates are folded into zoom-0 tile coordinates and queued in
 * a debounced DirtyChunkQueue. A repeating main-thread tick drains a few ready tiles per run,
 * after checking pause, web clients, load shedding, TPS, free memory and in-flight limits. Each
 * tile job captures chunk snapshots on the main thread, then renders them on a small daemon pool,
 * and notifies the tile callback. The activeRenders key set and the jobsInFlight counter are the
 * shared state that callers and pool threads must keep balanced.
 */
package com.zallara.watchmap.map;

import com.zallara.watchmap.config.PluginConfig;
import com.zallara.watchmap.performance.LoadShedder;
import com.zallara.watchmap.performance.PerformanceManager;
import com.zallara.watchmap.util.SchedulerUtil;
import com.zallara.watchmap.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Coordinates map rendering.
 * - Handles dirty chunk queue processing
 * - Schedules async render jobs
 * - Respects TPS-based throttling
 * - Tracks active render jobs
 */
public final class MapManager {

    private final Plugin plugin;
    private final PluginConfig config;
    private final RenderCache cache;
    private final DirtyChunkQueue dirtyQueue;
    private final TileRenderer renderer;
    private final Logger logger;
    private final PerformanceManager performanceManager;

    /**
     * Stays null until start() runs; the submit paths and canStartImmediateJob treat a null or
     * shut-down pool as "cannot render".
     */
    private ExecutorService renderPool;
    private BukkitTask schedulerTask;

    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Counts only jobs whose snapshots are already captured and handed to the pool; jobs still
     * waiting for snapshots are counted in activeRenders instead.
     */
    private final AtomicInteger jobsInFlight = new AtomicInteger(0);
    private final AtomicInteger totalRendered = new AtomicInteger(0);
    /**
     * Bumped when the bounded dirty queue is full or an immediate job is refused by the load
     * checks.
     */
    private final AtomicInteger droppedRenderRequests = new AtomicInteger(0);

    /** Set of "world:tileX:tileZ" currently being rendered to avoid duplicates */
    private final Set<String> activeRenders = ConcurrentHashMap.newKeySet();

    /** Callback: called with a TileUpdate when a tile has been rendered */
    private volatile Consumer<TileUpdate> onTileRendered;
    /**
     * The default reports one client, so the tick never skips for lack of viewers unless a real
     * supplier is installed.
     */
    private volatile IntSupplier webClientCountSupplier = () -> 1;
    /**
     * Cached by updateTps(); canAutoRenderFromWeb and getLastTps read this cached value without
     * refreshing it.
     */
    private volatile double lastTps = 20.0;

    public MapManager(Plugin plugin, PluginConfig config, RenderCache cache,
                      Logger logger, PerformanceManager performanceManager) {
        this.plugin = plugin;
        this.config = config;
        this.cache = cache;
        // The debounce is floored at 500 ms, so a lower configured value has no effect.
        this.dirtyQueue = new DirtyChunkQueue(Math.max(500L, config.dirtyDebounceMs));
        this.renderer = new TileRenderer(config.tileSize, config.chunksPerTile);
        this.logger = logger;
        this.performanceManager = performanceManager;
    }

    public void start() {
        // Clamped to 1..4 threads whatever maxRenderThreads says.
        int threads = Math.max(1, Math.min(config.maxRenderThreads, 4));
        renderPool = Executors.newFixedThreadPool(threads,
                ThreadUtil.daemonFactory("snka-render", 1));

        // Schedule periodic pump on the main thread
        int interval = Math.max(5, config.renderIntervalTicks);
        // The interval is floored at 5 ticks, so the tick runs at most four times per second at a
        // full 20 TPS.
        schedulerTask = SchedulerUtil.repeat(plugin, interval, interval, this::tick);

        if (config.fullRenderOnStartup) {
            SchedulerUtil.runOnMain(plugin, this::scheduleFullRender);
        }
    }

    public void stop() {
        if (schedulerTask != null) schedulerTask.cancel();
        // shutdownNow interrupts running renders, and the later null-or-shutdown checks make any
        // further submit calls return false.
        if (renderPool != null) renderPool.shutdownNow();
        activeRenders.clear();
        dirtyQueue.clear();
    }

    // -------------------------------------------------------------------------
    // Tick
    // -------------------------------------------------------------------------

    private void tick() {
        // Refreshing TPS first keeps the hard-disable check below current even while the tick
        // returns early.
        updateTps();
        if (paused.get()) return;
        if (webClientCountSupplier.getAsInt() <= 0) return;
        if (!performanceManager.loadShedder().allowBackgroundRendering()) return;
        // The hard-disable threshold never drops below 18, so a lower configured value still stops
        // background rendering under 18 TPS.
        if (lastTps < effectiveHardDisableTps()) return;
        if (isMemoryLow()) return;
        if (jobsInFlight.get() >= effectiveMaxInFlight()) return;

        int jobsThisTick = Math.max(1, config.maxRenderJobsPerTick);
        // Worked example: maxRenderJobsPerTick 6 at 18.5 TPS clears the hard limit of 18 but is
        // below 19, so it halves to 3; a WARM shedder state then forces 1.
        if (lastTps < Math.max(config.slowRenderTps, 19.0)) {
            jobsThisTick = Math.max(1, jobsThisTick / 2);
        }
        if (performanceManager.loadShedder().state() == LoadShedder.State.WARM) {
            jobsThisTick = 1;
        }
        // The batch is capped by free in-flight slots, floored at 1: with a cap of 4 and 3 jobs
        // running, at most 1 tile is polled this tick.
        jobsThisTick = Math.min(jobsThisTick, Math.max(1, effectiveMaxInFlight() - jobsInFlight.get()));

        List<String> worlds = new ArrayList<>();
        // Polled entries are removed from the queue, so a tile whose job is refused here is not
        // retried until it is marked dirty again.
        List<int[]> tiles = dirtyQueue.pollReady(worlds, jobsThisTick);

        for (int i = 0; i < tiles.size(); i++) {
            String world = worlds.get(i);
            int[] tile = tiles.get(i);
            // tile[0] = tileX (chunk X mapped to tile coordinate at zoom 0)
            submitRenderJob(world, tile[0], tile[1], false);
        }
    }

    // -------------------------------------------------------------------------
    // Dirty queue
    // -------------------------------------------------------------------------

    public void markDirty(String world, int chunkX, int chunkZ) {
        if (!config.updateOnBlockChange) return;
        // Map chunk coords to tile coords at zoom 0
        int tileX = Math.floorDiv(chunkX, Math.max(1, config.chunksPerTile));
        int tileZ = Math.floorDiv(chunkZ, Math.max(1, config.chunksPerTile));
        // Repeated marks of an already-queued tile return true and keep its first timestamp; only
        // a full queue returns false.
        if (!dirtyQueue.markDirty(world, tileX, tileZ, config.maxRenderQueueSize)) {
            droppedRenderRequests.incrementAndGet();
        }
    }

    // -------------------------------------------------------------------------
    // Render job submission
    // -------------------------------------------------------------------------

    public void submitRenderJob(String worldName, int tileX, int tileZ) {
        submitRenderJob(worldName, tileX, tileZ, true);
    }

    /**
     * Returns false when the job is refused or cannot start, and true when it is accepted, already
     * running, or handed over to the main thread, so true does not promise a render.
     */
    public boolean submitRenderJob(String worldName, int tileX, int tileZ, boolean allowChunkLoad) {
        // World lookups and snapshot capture need the main thread, so calls from other threads
        // re-enter this method there and report true at once.
        if (!Bukkit.isPrimaryThread()) {
            SchedulerUtil.runOnMain(plugin, () -> submitRenderJob(worldName, tileX, tileZ, allowChunkLoad));
            return true;
        }

        if (!canStartImmediateJob()) {
            droppedRenderRequests.incrementAndGet();
            return false;
        }

        String key = worldName + ":" + tileX + ":" + tileZ;
        // Set.add doubles as a claim on the key; every later exit path must remove it, or the tile
        // could never be rendered again.
        if (!activeRenders.add(key)) return true; // already in flight

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            activeRenders.remove(key);
            return false;
        }

        final ExecutorService pool = renderPool;
        if (pool == null || pool.isShutdown()) {
            activeRenders.remove(key);
            return false;
        }
        final File outFile = cache.getTileFile(worldName, 0, tileX, tileZ);

        // Grab chunk snapshots on the main thread; render/encode off-thread.
        int chunksPerTile = Math.max(1, config.chunksPerTile);
        // One future per chunk in a square of chunksPerTile by chunksPerTile; each result carries
        // its own offsets, so the array order does not matter.
        CompletableFuture<SnapshotEntry>[] futures = new CompletableFuture[chunksPerTile * chunksPerTile];
        int i = 0;
        // Tile -2 with 4 chunks per tile starts at chunk -8, and the offsets 0..3 cover chunks
        // -8..-5, matching markDirty's floorDiv.
        int baseChunkX = tileX * chunksPerTile;
        int baseChunkZ = tileZ * chunksPerTile;
        for (int ox = 0; ox < chunksPerTile; ox++) {
            for (int oz = 0; oz < chunksPerTile; oz++) {
                futures[i++] = captureSnapshot(world, baseChunkX + ox, baseChunkZ + oz, ox, oz, allowChunkLoad);
            }
        }

        // Runs only after every chunk future has finished; a failure in any of them drops the
        // whole tile.
        CompletableFuture.allOf(futures).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                activeRenders.remove(key);
                logger.warning("[MapManager] Snapshot pipeline failed for " + key + ": " + throwable.getMessage());
                return;
            }

            final ChunkSnapshot[][] snapshots = new ChunkSnapshot[chunksPerTile][chunksPerTile];
            boolean hasSnapshot = false;
            for (CompletableFuture<SnapshotEntry> future : futures) {
                // getNow is safe here because allOf has already completed; a missing or
                // ungenerated chunk leaves a null cell for the renderer.
                SnapshotEntry entry = future.getNow(null);
                if (entry != null) {
                    snapshots[entry.offsetX()][entry.offsetZ()] = entry.snapshot();
                    hasSnapshot |= entry.snapshot() != null;
                }
            }

            // A tile with no captured chunk at all is skipped, so no file is written for areas
            // that are entirely missing.
            if (!hasSnapshot) {
                activeRenders.remove(key);
                return;
            }

            // Incremented before submit so the tick and canStartImmediateJob see the slot as taken
            // before the pool thread starts.
            jobsInFlight.incrementAndGet();
            try {
                pool.submit(() -> {
                    long started = System.nanoTime();
                    try {
                        renderer.renderSurface(snapshots, outFile);
                        cache.markRendered(worldName, 0, tileX, tileZ);
                        totalRendered.incrementAndGet();
                        performanceManager.increment("tileRenderSuccess");

                        // Read into a local once so a concurrent setOnTileRendered cannot swap the
                        // callback between the null check and the call.
                        Consumer<TileUpdate> callback = onTileRendered;
                        if (callback != null) {
                            callback.accept(new TileUpdate(worldName, tileX, tileZ, 0, false, 0));
                        }
                    } catch (Exception e) {
                        logger.warning("[MapManager] Render failed for " + worldName + " " + tileX + "," + tileZ + ": " + e.getMessage());
                    } finally {
                        performanceManager.recordTiming("tileRender", System.nanoTime() - started);
                        // The finally block frees the in-flight slot and the key even when
                        // rendering throws.
                        jobsInFlight.decrementAndGet();
                        activeRenders.remove(key);
                    }
                });
            } catch (Exception e) {
                // Covers a pool that rejects the task, for example one shut down by stop() after
                // the earlier check; both counters are rolled back.
                jobsInFlight.decrementAndGet();
                activeRenders.remove(key);
                logger.warning("[MapManager] Could not submit render job: " + e.getMessage());
            }
        });
        return true;
    }

    /**
     * Renders an underground Y-slice tile; snapshots are captured on the main thread and rendered off-thread.
     */
    public void submitYSliceJob(String worldName, int tileX, int tileZ, int sliceY) {
        submitYSliceJob(worldName, tileX, tileZ, sliceY, true);
    }

    /**
     * Follows the same steps as submitRenderJob, writes to the underground tile file, and reports
     * the slice height in its TileUpdate.
     */
    public boolean submitYSliceJob(String worldName, int tileX, int tileZ, int sliceY, boolean allowChunkLoad) {
        if (!Bukkit.isPrimaryThread()) {
            SchedulerUtil.runOnMain(plugin, () -> submitYSliceJob(worldName, tileX, tileZ, sliceY, allowChunkLoad));
            return true;
        }

        // Underground slices are stricter than surface tiles: they only start while the load
        // shedder is in its NORMAL state.
        if (!canStartImmediateJob() || performanceManager.loadShedder().state() != LoadShedder.State.NORMAL) {
            droppedRenderRequests.incrementAndGet();
            return false;
        }

        // The "y" and slice height in the key keep slice jobs from clashing with surface jobs for
        // the same tile or with other slices.
        String key = worldName + ":y" + sliceY + ":" + tileX + ":" + tileZ;
        if (!activeRenders.add(key)) return true;

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            activeRenders.remove(key);
            return false;
        }

        final ExecutorService pool = renderPool;
        if (pool == null || pool.isShutdown()) {
            activeRenders.remove(key);
            return false;
        }
        final File outFile = cache.getUndergroundTileFile(worldName, sliceY, tileX, tileZ);

        int chunksPerTile = Math.max(1, config.chunksPerTile);
        CompletableFuture<SnapshotEntry>[] futures = new CompletableFuture[chunksPerTile * chunksPerTile];
        int i = 0;
        int baseChunkX = tileX * chunksPerTile;
        int baseChunkZ = tileZ * chunksPerTile;
        for (int ox = 0; ox < chunksPerTile; ox++) {
            for (int oz = 0; oz < chunksPerTile; oz++) {
                futures[i++] = captureSnapshot(world, baseChunkX + ox, baseChunkZ + oz, ox, oz, allowChunkLoad);
            }
        }

        CompletableFuture.allOf(futures).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                activeRenders.remove(key);
                logger.warning("[MapManager] Y-slice snapshot pipeline failed for " + key + ": " + throwable.getMessage());
                return;
            }

            final ChunkSnapshot[][] snapshots = new ChunkSnapshot[chunksPerTile][chunksPerTile];
            boolean hasSnapshot = false;
            for (CompletableFuture<SnapshotEntry> future : futures) {
                SnapshotEntry entry = future.getNow(null);
                if (entry != null) {
                    snapshots[entry.offsetX()][entry.offsetZ()] = entry.snapshot();
                    hasSnapshot |= entry.snapshot() != null;
                }
            }

            if (!hasSnapshot) {
                activeRenders.remove(key);
                return;
            }

            jobsInFlight.incrementAndGet();
            try {
                pool.submit(() -> {
                    long started = System.nanoTime();
                    try {
                        renderer.renderYSlice(snapshots, sliceY, outFile);
                        Consumer<TileUpdate> callback = onTileRendered;
                        if (callback != null) {
                            callback.accept(new TileUpdate(worldName, tileX, tileZ, 0, true, sliceY));
                        }
                    } catch (Exception e) {
                        logger.warning("[MapManager] Y-slice render failed: " + e.getMessage());
                    } finally {
                        performanceManager.recordTiming("tileRenderUnderground", System.nanoTime() - started);
                        jobsInFlight.decrementAndGet();
                        activeRenders.remove(key);
                    }
                });
            } catch (Exception e) {
                jobsInFlight.decrementAndGet();
                activeRenders.remove(key);
                logger.warning("[MapManager] Could not submit Y-slice render job: " + e.getMessage());
            }
        });
        return true;
    }

    /**
     * Always completes with an entry rather than failing: ungenerated, unloaded, unloadable or
     * failing chunks yield a null snapshot at the same offsets.
     */
    private CompletableFuture<SnapshotEntry> captureSnapshot(World world, int chunkX, int chunkZ,
                                                             int offsetX, int offsetZ, boolean allowChunkLoad) {
        // Hops to the main thread through an empty scheduled task, then retries from there.
        if (!Bukkit.isPrimaryThread()) {
            return SchedulerUtil.runOnMain(plugin, () -> null)
                    .thenCompose(ignored -> captureSnapshot(world, chunkX, chunkZ, offsetX, offsetZ, allowChunkLoad));
        }

        // If isChunkGenerated throws, the code falls through to the loaded or load paths instead
        // of dropping the chunk.
        try {
            if (!world.isChunkGenerated(chunkX, chunkZ)) {
                return CompletableFuture.completedFuture(new SnapshotEntry(offsetX, offsetZ, null));
            }
        } catch (Throwable ignored) {
            // Keep the render pass tolerant across Bukkit API/version differences.
        }

        CompletableFuture<Chunk> chunkFuture;
        // A chunk that is already loaded is used at once, even when allowChunkLoad is false.
        if (world.isChunkLoaded(chunkX, chunkZ)) {
            chunkFuture = CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ));
        } else if (!allowChunkLoad) {
            chunkFuture = CompletableFuture.completedFuture(null);
        } else {
            try {
                // The false argument asks for an existing chunk without generating a new one.
                chunkFuture = world.getChunkAtAsync(chunkX, chunkZ, false);
            } catch (Throwable ignored) {
                // If the async lookup is unavailable or throws, a blocking load without generation
                // is tried; a failure there also yields a null chunk.
                boolean loaded;
                try {
                    loaded = world.loadChunk(chunkX, chunkZ, false);
                } catch (Throwable loadError) {
                    loaded = false;
                }
                chunkFuture = loaded
                        ? CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ))
                        : CompletableFuture.completedFuture(null);
            }
        }

        // handle turns a failed chunk load into null, so one bad chunk does not fail the allOf in
        // the submit methods.
        return chunkFuture.handle((chunk, throwable) -> {
            if (throwable != null || chunk == null) return null;
            return chunk;
        }).thenCompose(chunk -> SchedulerUtil.runOnMain(plugin, () -> {
            long started = System.nanoTime();
            if (chunk == null) {
                return new SnapshotEntry(offsetX, offsetZ, null);
            }
            try {
                // getChunkSnapshot(true, true, false) includes the max block heights and biomes
                // but not biome temperature and rainfall; it runs inside runOnMain.
                return new SnapshotEntry(offsetX, offsetZ, chunk.getChunkSnapshot(true, true, false));
            } catch (Throwable e) {
                logger.warning("[MapManager] Snapshot failed for " + world.getName() + " " + chunkX + "," + chunkZ + ": " + e.getMessage());
                return new SnapshotEntry(offsetX, offsetZ, null);
            } finally {
                performanceManager.recordTiming("chunkSnapshotCapture", System.nanoTime() - started);
            }
        }));
    }

    // -------------------------------------------------------------------------
    // Full render
    // -------------------------------------------------------------------------

    private void scheduleFullRender() {
        // Re-checks the flag in case the config changed between start() and this deferred run.
        if (!config.fullRenderOnStartup) return;
        // Only chunks loaded at that moment are queued, through markDirty, so the
        // updateOnBlockChange flag and the queue bound also apply here.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                markDirty(world.getName(), chunk.getX(), chunk.getZ());
            }
        }
        logger.info("[MapManager] Full render scheduled for all loaded chunks.");
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private boolean canStartImmediateJob() {
        // Unlike the tick, immediate jobs use allowRendering rather than allowBackgroundRendering,
        // and they do not need connected web clients.
        updateTps();
        if (paused.get()) return false;
        if (!performanceManager.loadShedder().allowRendering()) return false;
        if (lastTps < effectiveHardDisableTps()) return false;
        if (isMemoryLow()) return false;
        if (jobsInFlight.get() >= effectiveMaxInFlight()) return false;
        // Allows twice the in-flight cap in activeRenders, which also holds jobs still waiting for
        // snapshots; with a cap of 4, at most 8 tiles are claimed at once.
        if (activeRenders.size() >= effectiveMaxInFlight() * 2) return false;
        return renderPool != null && !renderPool.isShutdown();
    }

    /**
     * Whether tiles missing for web clients may be rendered automatically right now.
     */
    public boolean canAutoRenderFromWeb() {
        // Uses the cached lastTps and minTileAutoRenderTps instead of the hard-disable floor, so
        // it can answer yes at TPS levels where the tick would skip.
        return config.autoRenderMissingTiles
                && !paused.get()
                && performanceManager.loadShedder().allowBackgroundRendering()
                && lastTps >= config.minTileAutoRenderTps
                && !isMemoryLow()
                && jobsInFlight.get() < effectiveMaxInFlight()
                && activeRenders.size() < effectiveMaxInFlight() * 2;
    }

    /**
     * Clamps maxRenderJobsInFlight to 1..8; a zero or negative value still allows one job.
     */
    private int effectiveMaxInFlight() {
        return Math.max(1, Math.min(config.maxRenderJobsInFlight, 8));
    }

    /**
     * Floored at 18 TPS, so the configured value can only raise this threshold.
     */
    private double effectiveHardDisableTps() {
        return Math.max(config.hardDisableRenderTps, 18.0);
    }

    /**
     * A threshold of zero or less turns off the memory check.
     */
    private boolean isMemoryLow() {
        if (config.lowMemoryPauseRenderMb <= 0) return false;
        Runtime rt = Runtime.getRuntime();
        // Headroom is max heap minus used heap; with a 4096 MB max, 3000 MB committed and 500 MB
        // of it free, used is 2500 MB, leaving 1596 MB, which is below a 2048 MB threshold.
        long freeMb = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1024 / 1024;
        return freeMb < config.lowMemoryPauseRenderMb;
    }

    /**
     * getTPS is not part of every server API, so any exception leaves the code assuming a healthy
     * 20 TPS rather than stopping renders.
     */
    private void updateTps() {
        try {
            double[] tps = Bukkit.getServer().getTPS();
            // Only the first element of the returned array is used; an empty array is treated as
            // 20 TPS.
            this.lastTps = tps.length > 0 ? tps[0] : 20.0;
        } catch (Exception e) {
            this.lastTps = 20.0;
        }
    }

    public void pause() { paused.set(true); }
    public void resume() { paused.set(false); }

    public void setOnTileRendered(Consumer<TileUpdate> callback) {
        this.onTileRendered = callback;
    }

    public void setWebClientCountSupplier(IntSupplier supplier) {
        // Passing null restores the constant one-client supplier instead of storing null, which
        // the tick would otherwise call.
        this.webClientCountSupplier = supplier == null ? () -> 1 : supplier;
    }

    public boolean isPaused() { return paused.get(); }
    public int getQueueSize() { return dirtyQueue.size(); }
    public int getJobsInFlight() { return jobsInFlight.get(); }
    public int getTotalRendered() { return totalRendered.get(); }
    public int getDroppedRenderRequests() { return droppedRenderRequests.get(); }
    public double getLastTps() { return lastTps; }
    public DirtyChunkQueue getDirtyQueue() { return dirtyQueue; }

    /**
     * Pairs a snapshot with its offset inside the tile, so the results can be placed in the grid
     * whatever order the futures finish in.
     */
    private record SnapshotEntry(int offsetX, int offsetZ, ChunkSnapshot snapshot) {}

    /** Describes a tile that was updated. */
    public record TileUpdate(String world, int tileX, int tileZ, int zoom, boolean underground, int y) {}
}
