/*
 * Maps the current TPS and MSPT to one of four load levels and answers whether each kind of work
 * may proceed at that level. update is fed fresh samples and stores the level in volatile fields
 * that readers on other threads consult. Each step up blocks more: WARM stops low-priority
 * rendering, HOT also stops background rendering, and CRITICAL stops all rendering and websocket
 * detail. toJson reports the level, when it began and the resulting permissions.
 */
package com.zallara.watchmap.performance;

import com.google.gson.JsonObject;
import com.zallara.watchmap.config.PluginConfig;

public final class LoadShedder {
    public enum State { NORMAL, WARM, HOT, CRITICAL }

    private final PluginConfig config;
    private volatile State state = State.NORMAL;
    private volatile long changedAt = System.currentTimeMillis();
    private volatile long lastCriticalLogAt;

    public LoadShedder(PluginConfig config) {
        this.config = config;
    }

    public State update(double tps, double mspt) {
        State next;
        // Checks run from worst to best, so the first match wins; for example TPS 19 with MSPT 60
        // is CRITICAL despite healthy TPS.
        if (tps < 16.0D || mspt > 55.0D) {
            next = State.CRITICAL;
        } else if (tps < 17.0D || mspt > 50.0D) {
            next = State.HOT;
        } else if (tps < Math.max(18.0D, config.slowRenderTps)) {
            next = State.WARM;
        } else {
            next = State.NORMAL;
        }

        // changedAt moves only on a transition, so it marks when the current level began.
        if (next != state) {
            state = next;
            changedAt = System.currentTimeMillis();
        }
        return state;
    }

    public State state() { return state; }
    public boolean allowRendering() { return state != State.CRITICAL; }
    public boolean allowBackgroundRendering() { return state == State.NORMAL || state == State.WARM; }
    public boolean allowLowPriorityRendering() { return state == State.NORMAL; }
    public boolean allowWebsocketDetail() { return state != State.CRITICAL; }

    public boolean shouldLogCriticalNow() {
        long now = System.currentTimeMillis();
        // lastCriticalLogAt starts at 0, so the first CRITICAL check returns true; after that it
        // returns true at most once per 60 seconds, and the call itself records the log time.
        if (state == State.CRITICAL && now - lastCriticalLogAt >= 60_000L) {
            lastCriticalLogAt = now;
            return true;
        }
        return false;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("state", state.name());
        o.addProperty("changedAt", changedAt);
        o.addProperty("allowRendering", allowRendering());
        o.addProperty("allowBackgroundRendering", allowBackgroundRendering());
        o.addProperty("allowWebsocketDetail", allowWebsocketDetail());
        return o;
    }
}
