/*
 * Bounded FIFO of snapshot results backed by a ConcurrentLinkedQueue shared across threads; offer
 * refuses a result once the cap is reached, and poll returns null when empty.
 */
package com.zallara.watchmap.snapshot;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SnapshotQueue<T extends SafeSnapshot> {
    private final Queue<SnapshotResult<T>> queue = new ConcurrentLinkedQueue<>();
    private final int maxSize;
    /**
     * A cap of 0 or below becomes 1, so at least one result can be held.
     */
    public SnapshotQueue(int maxSize) { this.maxSize = Math.max(1, maxSize); }
    public boolean offer(SnapshotResult<T> result) { if (queue.size() >= maxSize) return false; return queue.offer(result); }
    public SnapshotResult<T> poll() { return queue.poll(); }
    public int size() { return queue.size(); }
    public void clear() { queue.clear(); }
}
