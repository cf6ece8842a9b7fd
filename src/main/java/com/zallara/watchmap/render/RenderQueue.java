/*
 * Bounded FIFO of tile jobs that suppresses duplicates. keys mirrors the keys of the queued jobs,
 * so a job whose key is already waiting is accepted without adding a second copy. When the queue
 * is full, the oldest LOW job is evicted to make room, and if there is none the new job is
 * refused. Each eviction or refusal adds one to dropped.
 */
package com.zallara.watchmap.render;

import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class RenderQueue {
    private final Queue<TileRenderJob> queue = new ConcurrentLinkedQueue<>();
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final int maxSize;
    private final AtomicLong dropped = new AtomicLong();

    public RenderQueue(int maxSize) {
        this.maxSize = Math.max(1, maxSize);
    }

    public boolean offer(TileRenderJob job) {
        if (job == null) return false;
        // A duplicate returns true even though nothing is added, so callers see it as accepted.
        if (!keys.add(job.key())) return true;
        // The key is reserved before the capacity check, so it must be released on refusal or that
        // tile could never be queued again.
        if (queue.size() >= maxSize && !dropLowPriority()) {
            keys.remove(job.key());
            dropped.incrementAndGet();
            return false;
        }
        queue.offer(job);
        return true;
    }

    public TileRenderJob poll() {
        TileRenderJob job = queue.poll();
        // The key is released on poll, so the same tile can be queued again while it is still
        // rendering.
        if (job != null) keys.remove(job.key());
        return job;
    }

    public int size() {
        // ConcurrentLinkedQueue.size walks the whole queue, so it takes time linear in the queue
        // length.
        return queue.size();
    }

    public long dropped() {
        return dropped.get();
    }

    public void clear() {
        queue.clear();
        keys.clear();
    }

    /**
     * Scans from the head, so the oldest LOW job is evicted. Returns false when only HIGH or
     * NORMAL jobs are queued.
     */
    private boolean dropLowPriority() {
        Iterator<TileRenderJob> iterator = queue.iterator();
        while (iterator.hasNext()) {
            TileRenderJob job = iterator.next();
            if (job.priority() == TileRenderJob.Priority.LOW) {
                iterator.remove();
                keys.remove(job.key());
                dropped.incrementAndGet();
                return true;
            }
        }
        return false;
    }
}
