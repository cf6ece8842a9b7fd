/*
 * Evicts only when usage strictly exceeds a positive byte cap; a cap of zero or less never evicts.
 */
package com.zallara.watchmap.memory;

public final class CacheEvictionPolicy {
    public boolean shouldEvict(long currentBytes, long maxBytes) {
        return maxBytes > 0 && currentBytes > maxBytes;
    }
}
