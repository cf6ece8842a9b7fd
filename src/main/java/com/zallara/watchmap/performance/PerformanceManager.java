/*
 * Central hub that samples server health once per second and feeds the load shedder. start samples
 * at once, then schedules sample every 20 ticks on the main thread. Each sample reads TPS, derives
 * MSPT using that TPS as fallback, updates the load level and logs a throttled warning while
 * CRITICAL. The latest figures sit in volatile fields for readers on other threads. toJson
 * combines those figures, load state, timing metrics, heap usage and two render thresholds from
 * the config.
 */
package com.zallara.watchmap.performance;

import com.google.gson.JsonObject;
import com.zallara.watchmap.config.PluginConfig;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class PerformanceManager {
    private final Plugin plugin;
    private final PluginConfig config;
    private final Logger logger;
    private final TpsMonitor tpsMonitor = new TpsMonitor();
    private final MsptMonitor msptMonitor = new MsptMonitor();
    private final TimingRecorder timings = new TimingRecorder();
    private final LoadShedder loadShedder;
    private BukkitTask samplerTask;
    private volatile double lastTps = 20.0D;
    private volatile double lastMspt = 50.0D;

    public PerformanceManager(Plugin plugin, PluginConfig config, Logger logger) {
        this.plugin = plugin;
        this.config = config;
        this.logger = logger;
        this.loadShedder = new LoadShedder(config);
    }

    public void start() {
        // The first sample runs now so tps(), mspt() and the load level reflect the server before
        // the timer first fires after 20 ticks.
        sample();
        samplerTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::sample, 20L, 20L);
    }

    public void stop() {
        if (samplerTask != null) samplerTask.cancel();
        samplerTask = null;
    }

    public void sample() {
        lastTps = tpsMonitor.sample();
        // TPS is read first because the MSPT fallback is computed from it.
        lastMspt = msptMonitor.sample(lastTps);
        LoadShedder.State state = loadShedder.update(lastTps, lastMspt);
        // shouldLogCriticalNow is evaluated only in the CRITICAL state and limits the warning to
        // once per 60 seconds.
        if (state == LoadShedder.State.CRITICAL && loadShedder.shouldLogCriticalNow()) {
            logger.warning("[Performance] Critical server load detected; map rendering and detail updates are being shed. TPS=" + round(lastTps) + ", MSPT=" + round(lastMspt));
        }
    }

    public void recordTiming(String name, long nanos) { timings.record(name, nanos); }
    public void increment(String name) { timings.increment(name); }
    public void resetTimings() { timings.reset(); }

    public double tps() { return lastTps; }
    public double mspt() { return lastMspt; }
    public LoadShedder loadShedder() { return loadShedder; }
    public TimingRecorder timings() { return timings; }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("profile", "safe");
        o.addProperty("tps", round(lastTps));
        o.addProperty("mspt", round(lastMspt));
        o.add("loadShedding", loadShedder.toJson());
        // Only the metrics array is kept, not its wrapping object.
        o.add("timings", timings.toJson().getAsJsonArray("metrics"));

        Runtime rt = Runtime.getRuntime();
        JsonObject memory = new JsonObject();
        long used = rt.totalMemory() - rt.freeMemory();
        // This is headroom up to the maximum heap, not Runtime.freeMemory: with max 4096 MB, total
        // 2048 MB and 512 MB free, used is 1536 MB and free is 2560 MB.
        long free = rt.maxMemory() - used;
        memory.addProperty("usedMb", used / 1024L / 1024L);
        memory.addProperty("freeMb", free / 1024L / 1024L);
        memory.addProperty("totalMb", rt.totalMemory() / 1024L / 1024L);
        memory.addProperty("maxMb", rt.maxMemory() / 1024L / 1024L);
        o.add("memory", memory);
        o.addProperty("hardDisableRenderTps", config.hardDisableRenderTps);
        o.addProperty("slowRenderTps", config.slowRenderTps);
        return o;
    }

    /**
     * Rounds to two decimals: 19.996 becomes 1999.6, rounds to 2000, and gives 20.0.
     */
    private static double round(double value) { return Math.round(value * 100.0D) / 100.0D; }
}
