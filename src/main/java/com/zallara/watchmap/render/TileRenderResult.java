/*
 * Carries the outcome of one tile render: its key, a success flag, the duration in milliseconds,
 * and an error message.
 */
package com.zallara.watchmap.render;

public record TileRenderResult(String key, boolean success, long renderMillis, String error) {
}
