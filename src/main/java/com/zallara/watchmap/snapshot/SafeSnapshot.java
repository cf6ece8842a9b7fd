/*
 * Shared view that the snapshot records implement: the source world's name and the capture time.
 */
package com.zallara.watchmap.snapshot;

public interface SafeSnapshot { String worldName(); long capturedAt(); }
