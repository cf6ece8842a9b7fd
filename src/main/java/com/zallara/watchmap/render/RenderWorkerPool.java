/*
 * Fixed-size thread pool for render tasks, with at least one worker even when zero or a negative
 * count is configured. Threads come from a ThreadUtil factory.
 */
package com.zallara.watchmap.render;

import com.zallara.watchmap.util.ThreadUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RenderWorkerPool {
    private final ExecutorService executor;

    public RenderWorkerPool(int workers) {
        this.executor = Executors.newFixedThreadPool(Math.max(1, workers), ThreadUtil.daemonFactory("snka-render-worker", 1));
    }

    public void submit(Runnable runnable) {
        // The Future from submit is discarded, so an exception thrown by the runnable is held in
        // it and not reported anywhere.
        executor.submit(runnable);
    }

    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones without waiting for them.
        executor.shutdownNow();
    }
}
