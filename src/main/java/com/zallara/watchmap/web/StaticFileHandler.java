/*
 * Serves files from a directory on disk through Undertow's resource handler, answering a directory
 * request such as "/" with its index.html. A missing folder only logs a warning; the handler is
 * still built, and every request is passed to it unchanged.
 */
package com.zallara.watchmap.web;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.server.handlers.resource.ResourceHandler;

import java.io.File;
import java.util.logging.Logger;

/**
 * Serves the dashboard files extracted to the data folder's web directory, index.html for "/".
 */
public final class StaticFileHandler implements HttpHandler {

    private final HttpHandler resources;

    public StaticFileHandler(File webRoot, Logger logger) {
        if (!webRoot.isDirectory()) {
            logger.warning("Dashboard folder not found: " + webRoot.getAbsolutePath());
        }
        this.resources = new ResourceHandler(new PathResourceManager(webRoot.toPath()))
                .setWelcomeFiles("index.html");
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        resources.handleRequest(exchange);
    }
}
