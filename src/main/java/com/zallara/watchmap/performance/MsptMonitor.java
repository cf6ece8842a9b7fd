/*
 * Reads the server's average tick time in milliseconds through reflection, falling back to a value
 * derived from TPS. The method lookup is done once and cached. Once the lookup or a call fails,
 * later samples skip reflection and use the fallback. Results are clamped to 0 to 1000 ms and
 * stored for current().
 */
package com.zallara.watchmap.performance;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;

public final class MsptMonitor {
    private volatile Method averageTickTimeMethod;
    private volatile boolean reflected;
    private volatile double mspt = 50.0D;

    public double sample(double fallbackTps) {
        try {
            Method method = getAverageTickTimeMethod();
            if (method != null) {
                Object value = method.invoke(Bukkit.getServer());
                if (value instanceof Number number) {
                    mspt = clamp(number.doubleValue());
                    return mspt;
                }
            }
        } catch (Throwable ignored) {
            // Marking the lookup done with no method makes every later sample go straight to the
            // TPS fallback.
            reflected = true;
            averageTickTimeMethod = null;
        }

        // At 20 TPS this gives 50 ms; at 0.5 TPS it gives 2000, clamped to 1000; a TPS of zero or
        // less gives 50.
        mspt = fallbackTps > 0.0D ? clamp(1000.0D / fallbackTps) : 50.0D;
        return mspt;
    }

    public double current() { return mspt; }

    private Method getAverageTickTimeMethod() {
        // The lookup runs on the first call only; a failed lookup is cached as null.
        if (reflected) return averageTickTimeMethod;
        reflected = true;
        try {
            Method method = Bukkit.getServer().getClass().getMethod("getAverageTickTime");
            method.setAccessible(true);
            averageTickTimeMethod = method;
        } catch (Throwable ignored) {
            averageTickTimeMethod = null;
        }
        return averageTickTimeMethod;
    }

    private static double clamp(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return 50.0D;
        return Math.max(0.0D, Math.min(1000.0D, value));
    }
}
