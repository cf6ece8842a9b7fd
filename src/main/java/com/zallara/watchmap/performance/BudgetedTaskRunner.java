/*
 * Runs queued work on the server's main thread, spending at most a time budget per tick. Producers
 * on any thread call offer to enqueue into a concurrent queue. start schedules tick to run every
 * tick, and tick drains the queue until the budget runs out. stop cancels the timer and drops any
 * pending work.
 */
package com.zallara.watchmap.performance;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class BudgetedTaskRunner {
    private final Plugin plugin;
    private final double budgetMs;
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private BukkitTask task;

    public BudgetedTaskRunner(Plugin plugin, double budgetMs) {
        this.plugin = plugin;
        // Budgets below 0.1 ms are raised to 0.1, so a zero or negative setting still lets work
        // run.
        this.budgetMs = Math.max(0.1, budgetMs);
    }

    public void start() {
        if (task != null) return;
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
        queue.clear();
    }

    public boolean offer(Runnable runnable, int maxQueueSize) {
        if (runnable == null) return false;
        // A maxQueueSize of zero or less means no limit; otherwise the runnable is rejected once
        // the queue holds that many.
        if (maxQueueSize > 0 && queue.size() >= maxQueueSize) return false;
        queue.offer(runnable);
        return true;
    }

    public int size() { return queue.size(); }

    private void tick() {
        // For a 2.5 ms budget this is now plus 2,500,000 ns.
        long deadline = System.nanoTime() + (long) (budgetMs * 1_000_000D);
        Runnable runnable;
        while ((runnable = queue.poll()) != null) {
            runnable.run();
            // The deadline is checked after each run, so at least one runnable runs per tick even
            // if it alone overruns the budget; an exception from a runnable leaves tick and keeps
            // the rest queued.
            if (System.nanoTime() >= deadline) break;
        }
    }
}
