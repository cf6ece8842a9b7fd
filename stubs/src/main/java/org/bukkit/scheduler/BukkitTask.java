// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task; period 0 means once. */
public class BukkitTask {
    final Plugin plugin;
    final Runnable task;
    final boolean async;
    final long period;
    long nextRun;
    volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, boolean async, long nextRun, long period) {
        this.plugin = plugin;
        this.task = task;
        this.async = async;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
