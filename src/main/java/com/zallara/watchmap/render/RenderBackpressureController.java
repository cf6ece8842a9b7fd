/*
 * Decides whether one more tile render may start, combining an in-flight cap with the
 * LoadShedder's current state.
 */
package com.zallara.watchmap.render;

import com.zallara.watchmap.performance.LoadShedder;

public final class RenderBackpressureController {
    private final LoadShedder loadShedder;
    private final int maxInFlight;

    public RenderBackpressureController(LoadShedder loadShedder, int maxInFlight) {
        this.loadShedder = loadShedder;
        this.maxInFlight = Math.max(1, maxInFlight);
    }

    public boolean canStart(int inFlight, TileRenderJob.Priority priority) {
        // The cap and a full rendering stop refuse every priority before any priority-based rule
        // is checked.
        if (inFlight >= maxInFlight || !loadShedder.allowRendering()) return false;
        // In the HOT state only HIGH passes. Otherwise, when low-priority rendering is off, HIGH
        // and NORMAL pass.
        if (loadShedder.state() == LoadShedder.State.HOT) return priority == TileRenderJob.Priority.HIGH;
        if (!loadShedder.allowLowPriorityRendering()) return priority != TileRenderJob.Priority.LOW;
        return true;
    }
}
