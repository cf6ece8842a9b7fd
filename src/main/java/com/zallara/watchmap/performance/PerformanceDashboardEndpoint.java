/*
 * Assembles the performance dashboard JSON by adding render and database sections to the
 * performance manager's JSON.
 */
package com.zallara.watchmap.performance;

import com.google.gson.JsonObject;
import com.zallara.watchmap.map.MapManager;
import com.zallara.watchmap.storage.DatabaseManager;

public final class PerformanceDashboardEndpoint {
    private PerformanceDashboardEndpoint() {
    }

    public static JsonObject build(PerformanceManager performance, MapManager map, DatabaseManager database) {
        JsonObject o = performance.toJson();
        JsonObject render = new JsonObject();
        // The render and database objects are always added, left empty when their source is
        // missing, so readers can rely on both keys existing.
        if (map != null) {
            render.addProperty("queueSize", map.getQueueSize());
            render.addProperty("inFlight", map.getJobsInFlight());
            render.addProperty("totalRendered", map.getTotalRendered());
            render.addProperty("dropped", map.getDroppedRenderRequests());
            render.addProperty("paused", map.isPaused());
        }
        o.add("render", render);

        JsonObject db = new JsonObject();
        if (database != null && database.getAsyncWriter() != null) {
            db.addProperty("queueSize", database.getAsyncWriter().getQueueSize());
            db.addProperty("executedWrites", database.getAsyncWriter().getExecutedWrites());
            db.addProperty("droppedWrites", database.getAsyncWriter().getDroppedWrites());
        }
        o.add("database", db);
        return o;
    }
}
