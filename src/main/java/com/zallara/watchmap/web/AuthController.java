/*
 * Serves the login, logout, first-account setup, status and password-change endpoints on Undertow.
 * AuthService checks credentials and changes accounts, and SessionManager owns session creation
 * and revocation. Each handler first moves itself off the IO thread with dispatch and re-enters.
 * POST handlers then read the whole body asynchronously and parse it as a JSON object, treating a
 * missing field as an empty string. Every reply goes through sendJson or sendError. The logout,
 * status and password handlers rely on the caller to pass a Session that is already resolved.
 */
package com.zallara.watchmap.web;

import com.google.gson.JsonObject;
import com.zallara.watchmap.security.AuditLogger;
import com.zallara.watchmap.security.AuthService;
import com.zallara.watchmap.security.SessionManager;
import com.zallara.watchmap.util.JsonUtil;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.logging.Logger;

/**
 * Handles authentication-related HTTP endpoints:
 * login, logout, first-account setup, status and password change.
 */
public final class AuthController {

    private static final Logger logger = Logger.getLogger(AuthController.class.getName());

    private final AuthService      authService;
    private final SessionManager   sessionManager;
    private final AuditLogger      auditLogger;

    public AuthController(AuthService authService,
                          SessionManager sessionManager,
                          AuditLogger auditLogger) {
        this.authService    = authService;
        this.sessionManager = sessionManager;
        this.auditLogger    = auditLogger;
    }

    // ── Login (POST) ──────────────────────────────────────────────────────

    public void handleLogin(HttpServerExchange exchange) throws Exception {
        // Blocking work must not run on the IO thread, so dispatch re-runs this method on a worker
        // thread, where isInIoThread is false and the normal path continues; a checked exception
        // from that second call becomes a 500.
        if (exchange.isInIoThread()) {
            exchange.dispatch(() -> {
                try { handleLogin(exchange); } catch (Exception e) { sendError(exchange, 500, "Internal error"); }
            });
            return;
        }
        // The method is rejected before the body is read, so a GET never reaches AuthService.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod().toString())) {
            sendError(exchange, 405, "Method Not Allowed");
            return;
        }

        // receiveFullBytes buffers the entire body before calling back, and responses inside the
        // callback go through the ex it supplies.
        exchange.getRequestReceiver().receiveFullBytes((ex, bytes) -> {
            try {
                String body = new String(bytes, StandardCharsets.UTF_8);
                // Malformed JSON or a field that is not a string throws inside this try and is
                // answered with 400 Bad request.
                JsonObject req = JsonUtil.GSON.fromJson(body, JsonObject.class);
                String username = req.has("username") ? req.get("username").getAsString() : "";
                String password = req.has("password") ? req.get("password").getAsString() : "";
                String ip       = ex.getSourceAddress().getAddress().getHostAddress();

                // A negative id means failure; wrong credentials and too many attempts get the
                // same 401 message.
                int userId = authService.authenticate(username, password, ip);
                if (userId < 0) {
                    sendError(ex, 401, "Invalid credentials or too many attempts");
                    return;
                }

                // The session gets only the hashed IP, plus the raw User-Agent header, which is
                // null when the client sent none.
                String token = sessionManager.createSession(
                        userId,
                        hashIp(ip),
                        ex.getRequestHeaders().getFirst("User-Agent")
                );

                JsonObject resp = new JsonObject();
                resp.addProperty("token", token);
                // Echoes the username from the request body, not one read back from storage.
                resp.addProperty("username", username);
                sendJson(ex, 200, JsonUtil.toJson(resp));

            } catch (Exception e) {
                logger.warning("[Auth] Login request failed: " + e.getMessage());
                sendError(ex, 400, "Bad request");
            }
        });
    }

    // ── Logout ────────────────────────────────────────────────────────────

    public void handleLogout(HttpServerExchange exchange, SessionManager.Session session) {
        // No body needs reading, so after the hop to a worker thread the caller's session id is
        // revoked and the reply sent at once.
        if (exchange.isInIoThread()) { exchange.dispatch(() -> handleLogout(exchange, session)); return; }

        sessionManager.revokeSession(session.sessionId());
        sendJson(exchange, 200, JsonUtil.okJson("Logged out"));
    }

    // ── Setup (POST) ──────────────────────────────────────────────────────

    public void handleSetup(HttpServerExchange exchange) throws Exception {
        if (exchange.isInIoThread()) {
            exchange.dispatch(() -> {
                try { handleSetup(exchange); } catch (Exception e) { sendError(exchange, 500, "Internal error"); }
            });
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod().toString())) {
            sendError(exchange, 405, "Method Not Allowed");
            return;
        }

        exchange.getRequestReceiver().receiveFullBytes((ex, bytes) -> {
            try {
                String body = new String(bytes, StandardCharsets.UTF_8);
                JsonObject req = JsonUtil.GSON.fromJson(body, JsonObject.class);
                String token    = req.has("token")    ? req.get("token").getAsString()    : "";
                String username = req.has("username") ? req.get("username").getAsString() : "";
                String password = req.has("password") ? req.get("password").getAsString() : "";

                // A null result means success; any other string is returned to the client
                // unchanged as a 400 error message.
                String err = authService.consumeSetupToken(token, username, password);
                if (err != null) {
                    sendError(ex, 400, err);
                    return;
                }

                sendJson(ex, 200, JsonUtil.okJson("Account created. Please log in."));
            } catch (Exception e) {
                // Unlike login, parse failures here are answered without being logged.
                sendError(ex, 400, "Bad request");
            }
        });
    }

    // ── Status ────────────────────────────────────────────────────────────

    public void handleStatus(HttpServerExchange exchange, SessionManager.Session session) {
        if (exchange.isInIoThread()) { exchange.dispatch(() -> handleStatus(exchange, session)); return; }

        JsonObject o = new JsonObject();
        o.addProperty("username", session.username());
        o.addProperty("role", session.role());
        // True while getSetupToken returns a non-null value.
        o.addProperty("setupTokenActive", authService.getSetupToken() != null);
        sendJson(exchange, 200, JsonUtil.toJson(o));
    }

    // ── Change password (POST) ────────────────────────────────────────────

    public void handleChangePassword(HttpServerExchange exchange, SessionManager.Session session) {
        if (exchange.isInIoThread()) {
            // No try wrapper is needed on the hop, because this method declares no checked
            // exceptions.
            exchange.dispatch(() -> handleChangePassword(exchange, session));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod().toString())) {
            sendError(exchange, 405, "Method Not Allowed");
            return;
        }

        exchange.getRequestReceiver().receiveFullBytes((ex, bytes) -> {
            try {
                String body = new String(bytes, StandardCharsets.UTF_8);
                JsonObject req = JsonUtil.GSON.fromJson(body, JsonObject.class);
                String currentPassword = req.has("currentPassword") ? req.get("currentPassword").getAsString() : "";
                String newPassword     = req.has("newPassword")     ? req.get("newPassword").getAsString()     : "";
                String confirmPassword = req.has("confirmPassword") ? req.get("confirmPassword").getAsString() : "";

                // Mismatched new passwords are rejected without calling changePassword; when all
                // three fields are absent, the two empty strings match and the call still goes
                // ahead.
                if (!newPassword.equals(confirmPassword)) {
                    sendError(ex, 400, "New passwords do not match");
                    return;
                }

                String err = authService.changePassword(session.userId(), currentPassword, newPassword);
                if (err != null) {
                    sendError(ex, 400, err);
                    return;
                }

                // An audit entry is written only after changePassword returns null, so failed
                // attempts leave none here.
                auditLogger.log(session.username(), "CHANGE_PASSWORD", null, null);
                sendJson(ex, 200, JsonUtil.okJson("Password updated successfully"));
            } catch (Exception e) {
                sendError(ex, 400, "Bad request");
            }
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    static void sendJson(HttpServerExchange exchange, int status, String json) {
        // Package-private, so other classes in this package can call it; the status and content
        // type are set before send starts the response.
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        exchange.getResponseSender().send(json);
    }

    static void sendError(HttpServerExchange exchange, int status, String message) {
        // Uses the same headers as sendJson, but the message is wrapped by JsonUtil.errorJson
        // instead of being sent as is.
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        exchange.getResponseSender().send(JsonUtil.errorJson(message));
    }

    /** Truncated one-way hash of an IP address, stored with the session. */
    private static String hashIp(String ip) {
        // Appends a fixed suffix before hashing and keeps 16 hex characters, which is the first 8
        // of the 32 SHA-256 bytes.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest((ip + "snkasalt").getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).substring(0, 16);
        } catch (Exception e) {
            // If SHA-256 is unavailable, the plain IP string is stored in place of a hash.
            return ip;
        }
    }
}
