/*
 * Carries either a captured snapshot or an error message; success() is true only when a snapshot
 * is present and no error is set, so ok(null) and error(null) both count as failures.
 */
package com.zallara.watchmap.snapshot;

public record SnapshotResult<T extends SafeSnapshot>(T snapshot, String error) {
    public static <T extends SafeSnapshot> SnapshotResult<T> ok(T snapshot) { return new SnapshotResult<>(snapshot, null); }
    public static <T extends SafeSnapshot> SnapshotResult<T> error(String error) { return new SnapshotResult<>(null, error); }
    public boolean success() { return snapshot != null && error == null; }
}
