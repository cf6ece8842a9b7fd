/*
 * Counts attempts per key in fixed windows. The first attempt opens a window, and later attempts
 * within windowMs add to its count. An attempt is allowed while the count stays at or below
 * maxAttempts. Entries are removed only by evictStale or reset.
 */
package com.zallara.watchmap.security;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RateLimiter {

    private final int  maxAttempts;
    private final long windowMs;

    /**
     * compute keeps each key's window update atomic when several request threads hit the same key.
     */
    private final ConcurrentHashMap<String, WindowEntry> windows = new ConcurrentHashMap<>();

    public RateLimiter(int maxAttempts, long windowMs) {
        this.maxAttempts = maxAttempts;
        this.windowMs    = windowMs;
    }

    /**
     * Returns {@code true} if the attempt is allowed, {@code false} if the
     * limit has been reached within the current window.
     */
    public boolean tryAcquire(String key) {
        long now = System.currentTimeMillis();
        WindowEntry entry = windows.compute(key, (k, v) -> {
            // The window resets at exactly windowMs elapsed. With windowMs 60000, an attempt at
            // start+60000 opens a new window with count 1.
            if (v == null || (now - v.windowStart) >= windowMs) {
                return new WindowEntry(now, new AtomicInteger(1));
            }
            // Refused attempts still increment the count and do not move the window start, so
            // repeated tries stay blocked until the window expires.
            v.count.incrementAndGet();
            return v;
        });
        // With maxAttempts 5, the fifth attempt in a window is allowed and the sixth is refused.
        return entry.count.get() <= maxAttempts;
    }

    public int remaining(String key) {
        long now = System.currentTimeMillis();
        WindowEntry entry = windows.get(key);
        // Reads without creating an entry. A missing or expired window reports the full allowance.
        if (entry == null || (now - entry.windowStart) >= windowMs) return maxAttempts;
        return Math.max(0, maxAttempts - entry.count.get());
    }

    public void reset() { windows.clear(); }

    public void evictStale() {
        long now = System.currentTimeMillis();
        // Keeps entries up to twice the window. Entries between windowMs and 2*windowMs old
        // already behave as fresh in tryAcquire and remaining.
        windows.entrySet().removeIf(e -> (now - e.getValue().windowStart) >= windowMs * 2);
    }

    private static final class WindowEntry {
        final long        windowStart;
        /**
         * An AtomicInteger, because remaining reads the count outside compute while tryAcquire may
         * be updating it.
         */
        final AtomicInteger count;
        WindowEntry(long windowStart, AtomicInteger count) {
            this.windowStart = windowStart;
            this.count       = count;
        }
    }
}
