package com.zallara.watchmap.websocket;

import com.zallara.watchmap.security.RateLimiter;

/**
 * Inbound message limit per WebSocket connection: a one-second window of RateLimiter.
 */
public final class WebSocketRateLimiter {

    private final RateLimiter limiter;

    public WebSocketRateLimiter(int maxMessagesPerSecond) {
        this.limiter = new RateLimiter(maxMessagesPerSecond, 1000L);
    }

    public boolean tryAcquire(String connectionId) {
        return limiter.tryAcquire(connectionId);
    }
}
