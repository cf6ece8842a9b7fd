/*
 * Builds thread factories that make daemon threads named prefix-0, prefix-1 and so on, with the
 * priority clamped into the JVM's valid range.
 */
package com.zallara.watchmap.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtil {

    private ThreadUtil() {}

    public static ThreadFactory daemonFactory(String namePrefix) {
        return daemonFactory(namePrefix, Thread.NORM_PRIORITY);
    }

    public static ThreadFactory daemonFactory(String namePrefix, int priority) {
        // Each factory gets its own counter, so two factories with the same prefix both start
        // numbering at 0.
        AtomicInteger counter = new AtomicInteger(0);
        return runnable -> {
            Thread t = new Thread(runnable, namePrefix + "-" + counter.getAndIncrement());
            t.setDaemon(true);
            // Out-of-range values are clamped, so 15 becomes 10 (MAX_PRIORITY) and 0 becomes 1
            // (MIN_PRIORITY); setPriority would throw on them otherwise.
            t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
            return t;
        };
    }
}
