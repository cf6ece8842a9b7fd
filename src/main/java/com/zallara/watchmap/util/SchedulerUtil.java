package com.zallara.watchmap.util;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Thin wrappers over the Bukkit scheduler.
 */
public final class SchedulerUtil {

    private SchedulerUtil() {}

    public static CompletableFuture<Void> runOnMain(Plugin plugin, Runnable task) {
        return runOnMain(plugin, () -> {
            task.run();
            return null;
        });
    }

    /**
     * Always runs on a later main-thread tick, even when called from the main thread. The future
     * completes there with the result, or exceptionally with whatever the work threw.
     */
    public static <T> CompletableFuture<T> runOnMain(Plugin plugin, Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** A main-thread timer; delay and period are in ticks. */
    public static BukkitTask repeat(Plugin plugin, long delayTicks, long periodTicks, Runnable task) {
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }
}
