/*
 * Buffers database writes as Runnables and runs them in batches on one scheduler thread. Each
 * scheduled run drains at most batchSize writes; flushNow and shutdown drain on the calling thread
 * instead. Counters track writes that ran without throwing and writes refused because the queue
 * was full, and shutdown stops intake before draining what is left.
 */
package com.zallara.watchmap.storage;

import com.zallara.watchmap.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class AsyncDatabaseWriter {
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService executor;
    private final Logger logger;
    private final int batchSize;
    /**
     * Counts only full-queue rejections; null writes and writes after close are refused without
     * being counted.
     */
    private final AtomicLong droppedWrites = new AtomicLong();
    private final AtomicLong executedWrites = new AtomicLong();
    private volatile boolean closed;

    public AsyncDatabaseWriter(Logger logger, int batchSize, int flushIntervalSeconds) {
        this.logger = logger;
        this.batchSize = Math.max(1, batchSize);
        this.executor = Executors.newSingleThreadScheduledExecutor(ThreadUtil.daemonFactory("snka-db-writer"));
        // The interval is both the first delay and the gap after each run ends; with batchSize 50
        // and 5 seconds, the scheduler alone runs at most 50 writes every 5 seconds.
        long interval = Math.max(1, flushIntervalSeconds);
        this.executor.scheduleWithFixedDelay(this::flushSafely, interval, interval, TimeUnit.SECONDS);
    }

    public boolean enqueue(Runnable write) {
        if (write == null || closed) return false;
        // Rejects once more than 10000 writes are pending, so the queue stops growing at about
        // 10001 entries.
        if (queue.size() > 10000) {
            droppedWrites.incrementAndGet();
            return false;
        }
        queue.offer(write);
        return true;
    }

    public void flushNow() { flushSafely(); }

    public int getQueueSize() { return queue.size(); }
    public long getDroppedWrites() { return droppedWrites.get(); }
    public long getExecutedWrites() { return executedWrites.get(); }

    public void shutdown() {
        // Set first so no new writes are accepted while the final flushes empty the queue.
        closed = true;
        while (!queue.isEmpty()) flushSafely();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    private void flushSafely() {
        try {
            List<Runnable> batch = new ArrayList<>(batchSize);
            Runnable write;
            while (batch.size() < batchSize && (write = queue.poll()) != null) batch.add(write);
            for (Runnable runnable : batch) {
                try {
                    runnable.run();
                    executedWrites.incrementAndGet();
                } catch (Throwable t) {
                    // A failing write is logged at fine level, is not retried or counted, and the
                    // rest of the batch still runs.
                    logger.fine("[Database] Async write failed: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            // Catching here keeps exceptions out of the periodic task, since
            // ScheduledExecutorService cancels later runs of a task that throws.
            logger.warning("[Database] Async writer failure: " + t.getMessage());
        }
    }
}
