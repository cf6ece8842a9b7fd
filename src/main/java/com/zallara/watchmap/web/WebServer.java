/*
 * Builds and runs the embedded Undertow server for the dashboard. Paths under /api go to the API
 * router, /ws passes through a WebSocket handshake into the hub, and all other paths are served as
 * static files from the web root. Every response first gets three protective headers. start must
 * run before stop has anything to halt, and stop closes hub clients before the listener.
 */
package com.zallara.watchmap.web;

import com.zallara.watchmap.config.PluginConfig;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.PathHandler;
import io.undertow.util.HttpString;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.File;
import java.util.logging.Logger;

/**
 * Embedded Undertow HTTP server for the SNKAWatchMap dashboard.
 * Serves static files, REST API endpoints and the WebSocket endpoint.
 */
public final class WebServer {

    private final PluginConfig   config;
    private final ApiRouter      apiRouter;
    private final WebSocketHub   wsHub;
    private final File           webRoot;
    private final Logger         logger;

    private Undertow undertow;
    /**
     * volatile so that isRunning sees the latest value from threads other than the one that called
     * start or stop.
     */
    private volatile boolean running = false;

    public WebServer(PluginConfig config,
                     ApiRouter apiRouter,
                     WebSocketHub wsHub,
                     File webRoot,
                     Logger logger) {
        this.config    = config;
        this.apiRouter = apiRouter;
        this.wsHub     = wsHub;
        this.webRoot   = webRoot;
        this.logger    = logger;
    }

    public void start() {
        StaticFileHandler staticHandler = new StaticFileHandler(webRoot, logger);

        // A request under /ws that is not a WebSocket upgrade falls through to static file
        // serving.
        HttpHandler wsHandler = new WebSocketProtocolHandshakeHandler(
            this::onWebSocketConnect,
            staticHandler  // WebSocketProtocolHandshakeHandler needs a fallback next handler
        );

        // /api and /ws are matched as prefixes; unmatched paths, including the root, go to the
        // static handler.
        PathHandler pathHandler = new PathHandler(staticHandler)
            .addPrefixPath("/api", apiRouter)
            .addPrefixPath("/ws",  wsHandler);

        // The headers are set before routing, so API, WebSocket and static responses all carry
        // them.
        HttpHandler rootHandler = exchange -> {
            exchange.getResponseHeaders()
                .put(HttpString.tryFromString("X-Content-Type-Options"), "nosniff")
                .put(HttpString.tryFromString("X-Frame-Options"), "DENY")
                .put(HttpString.tryFromString("X-XSS-Protection"), "1; mode=block");
            pathHandler.handleRequest(exchange);
        };

        // Host and port come from config, while the pools are fixed at 2 IO threads and 4 worker
        // threads.
        undertow = Undertow.builder()
            .addHttpListener(config.port, config.bindAddress)
            .setHandler(rootHandler)
            .setIoThreads(2)
            .setWorkerThreads(4)
            .build();

        undertow.start();
        running = true;

        logger.info("SNKAWatchMap dashboard started on http://" + config.bindAddress + ":" + config.port);
        // Compares only the configured text, so another loopback form such as ::1 still triggers
        // the warning.
        if (!"127.0.0.1".equals(config.bindAddress) && !"localhost".equals(config.bindAddress)) {
            logger.warning("Dashboard is NOT restricted to localhost. Ensure firewall rules are configured.");
        }
    }

    private void onWebSocketConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        // With WebSockets disabled, the handshake still completes, but the channel is closed
        // straight away.
        if (config.websocketEnabled) {
            wsHub.onConnect(exchange, channel);
        } else {
            try { channel.close(); } catch (Exception ignored) {}
        }
    }

    public void stop() {
        // The hub is closed even when the server never started, which also cancels its flush task.
        if (wsHub != null) wsHub.closeAll();
        if (undertow != null && running) {
            undertow.stop();
            running = false;
            logger.info("SNKAWatchMap web server stopped.");
        }
    }

    public boolean isRunning() { return running; }

    public String getDashboardUrl() {
        // A non-blank publicUrl takes precedence; otherwise the URL is built from the bind address
        // and port.
        if (config.publicUrl != null && !config.publicUrl.isBlank()) return config.publicUrl;
        return "http://" + config.bindAddress + ":" + config.port;
    }
}
