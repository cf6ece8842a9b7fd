/*
 * Builds a one-line text summary of TPS, MSPT and load level, with render-queue figures added when
 * a map manager is given and the database write queue added when an async writer exists.
 */
package com.zallara.watchmap.performance;

import com.zallara.watchmap.map.MapManager;
import com.zallara.watchmap.storage.DatabaseManager;

public final class PerformanceCommand {
    private PerformanceCommand() {
    }

    public static String summary(PerformanceManager performance, MapManager map, DatabaseManager database) {
        StringBuilder sb = new StringBuilder();
        // String.format uses the JVM default locale, so the decimal separator follows it.
        sb.append("TPS=").append(String.format("%.2f", performance.tps()))
                .append(", MSPT=").append(String.format("%.2f", performance.mspt()))
                .append(", load=").append(performance.loadShedder().state());
        if (map != null) {
            sb.append(", renderQueue=").append(map.getQueueSize())
                    .append(", inFlight=").append(map.getJobsInFlight())
                    .append(", dropped=").append(map.getDroppedRenderRequests());
        }
        // Both the manager and its writer must be present; getAsyncWriter is called again for the
        // value.
        if (database != null && database.getAsyncWriter() != null) {
            sb.append(", dbQueue=").append(database.getAsyncWriter().getQueueSize());
        }
        return sb.toString();
    }
}
