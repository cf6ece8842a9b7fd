// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.scheduler;

import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

/** Tasks timed in ticks: main-thread ones run in the tick, async ones on a daemon pool. */
public class BukkitScheduler {
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> pending = new ArrayList<>(); // main thread only
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 1, 0); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(plugin, task, true, 0, 0);
        execute(t);
        return t;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, async, currentTick + Math.max(1, delay), period);
        incoming.add(t);
        return t;
    }

    /** Server side, on the main thread once a tick: runs or dispatches the due tasks. */
    public void heartbeat(long tick) {
        currentTick = tick;
        for (BukkitTask t; (t = incoming.poll()) != null; ) pending.add(t);
        List<BukkitTask> due = new ArrayList<>();
        pending.removeIf(t -> {
            boolean run = t.nextRun <= tick && !t.cancelled;
            if (run) due.add(t);
            t.nextRun += run ? t.period : 0;
            return t.cancelled || !t.plugin.isEnabled() || (run && t.period == 0);
        });
        for (BukkitTask t : due) {
            if (t.async) execute(t);
            else run(t);
        }
    }

    /** Server side: lets running async tasks finish (up to 5 s), then stops the pool. */
    public void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
        }
    }

    private void execute(BukkitTask t) {
        try {
            pool.execute(() -> run(t));
        } catch (RejectedExecutionException e) {
            t.cancel(); // the server is stopping
        }
    }

    private static void run(BukkitTask t) {
        if (t.cancelled || !t.plugin.isEnabled()) return;
        try {
            t.task.run();
        } catch (Throwable e) {
            Logger.getLogger(t.plugin.getName()).log(Level.WARNING, "Task of " + t.plugin.getName() + " threw", e);
        }
    }
}
