/*
 * Collects named timing and counter metrics that any thread can record. Each name maps to a Metric
 * created on first use in a concurrent map. Count, total and maximum cover every record since
 * creation or the last reset, while a window of the newest 256 samples feeds the 95th percentile.
 * toJson reports every metric with its name.
 */
package com.zallara.watchmap.performance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class TimingRecorder {
    private static final int MAX_SAMPLES = 256;

    private final ConcurrentHashMap<String, Metric> metrics = new ConcurrentHashMap<>();

    public void record(String name, long nanos) {
        // Null or blank names and negative durations are ignored.
        if (name == null || name.isBlank() || nanos < 0L) return;
        metrics.computeIfAbsent(name, ignored -> new Metric()).record(nanos);
    }

    public long counter(String name) {
        // Reading a counter creates an empty metric if none exists, so the name then appears in
        // toJson with count 0.
        Metric metric = metrics.computeIfAbsent(name, ignored -> new Metric());
        return metric.count.get();
    }

    public void increment(String name) {
        // A counter is a zero-length timing, so mixing increment and record under one name lowers
        // the average and adds zeros to the percentile window.
        record(name, 0L);
    }

    public void reset() {
        metrics.clear();
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
            JsonObject o = entry.getValue().toJson();
            o.addProperty("name", entry.getKey());
            arr.add(o);
        }
        root.add("metrics", arr);
        return root;
    }

    public JsonObject metricJson(String name) {
        Metric metric = metrics.get(name);
        return metric == null ? new JsonObject() : metric.toJson();
    }

    private static final class Metric {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong totalNanos = new AtomicLong();
        private final AtomicLong maxNanos = new AtomicLong();
        private final ArrayDeque<Long> samples = new ArrayDeque<>(MAX_SAMPLES);

        /**
         * Locking the metric guards the ArrayDeque, which is not thread-safe, and keeps the fields
         * consistent with each other for toJson.
         */
        synchronized void record(long nanos) {
            count.incrementAndGet();
            totalNanos.addAndGet(nanos);
            maxNanos.accumulateAndGet(nanos, Math::max);
            samples.addLast(nanos);
            while (samples.size() > MAX_SAMPLES) samples.removeFirst();
        }

        synchronized JsonObject toJson() {
            JsonObject o = new JsonObject();
            long c = count.get();
            long total = totalNanos.get();
            o.addProperty("count", c);
            // total / c is integer division in nanoseconds before conversion, so 5 ns over 2 calls
            // counts as 2 ns.
            o.addProperty("avgMs", c == 0 ? 0.0D : nanosToMs(total / c));
            o.addProperty("maxMs", nanosToMs(maxNanos.get()));
            o.addProperty("p95Ms", nanosToMs(percentile95()));
            return o;
        }

        private long percentile95() {
            if (samples.isEmpty()) return 0L;
            ArrayList<Long> sorted = new ArrayList<>(samples);
            sorted.sort(Comparator.naturalOrder());
            // With 256 samples, ceil(243.2) is 244, giving index 243; with one sample the index is
            // 0.
            int index = Math.min(sorted.size() - 1, (int) Math.ceil(sorted.size() * 0.95D) - 1);
            return sorted.get(Math.max(0, index));
        }

        private static double nanosToMs(long nanos) {
            // 1,234,567 ns becomes 1.234567 ms, then 123.4567 after scaling, rounds to 123 and
            // yields 1.23.
            return Math.round((nanos / 1_000_000.0D) * 100.0D) / 100.0D;
        }
    }
}
