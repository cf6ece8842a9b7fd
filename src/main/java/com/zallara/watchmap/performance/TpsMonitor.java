/*
 * Samples the server's reported TPS, taking the first value and clamping it to 0 to 20, with 20
 * used whenever the value is missing, not a number or the call fails.
 */
package com.zallara.watchmap.performance;

import org.bukkit.Bukkit;

public final class TpsMonitor {
    private volatile double tps = 20.0D;

    public double sample() {
        try {
            double[] values = Bukkit.getServer().getTPS();
            // An empty array or any Throwable from the call yields 20, so callers always get a
            // usable figure.
            tps = values.length == 0 ? 20.0D : clamp(values[0]);
        } catch (Throwable ignored) {
            tps = 20.0D;
        }
        return tps;
    }

    public double current() { return tps; }

    private static double clamp(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return 20.0D;
        return Math.max(0.0D, Math.min(20.0D, value));
    }
}
