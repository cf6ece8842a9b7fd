package com.zallara.watchmap.security;

import com.zallara.watchmap.storage.DatabaseManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/**
 * Dashboard login sessions, kept in the sessions table. The bearer token itself is never stored,
 * only its SHA-256, so it can still be found through the unique token_hash index.
 */
public final class SessionManager {

    /** Lowest to highest; a role has every role listed before it. */
    private static final List<String> ROLE_ORDER = List.of("VIEWER", "MODERATOR", "ADMIN", "OWNER");

    private final DatabaseManager db;
    private final long timeoutMs;
    private final SecureRandom rng = new SecureRandom();

    /**
     * The hasher is taken for the callers' wiring; tokens are random, so a fast digest is enough
     * and keeps each request's lookup cheap.
     */
    public SessionManager(DatabaseManager db, PasswordHasher hasher, int timeoutMinutes) {
        this.db        = db;
        this.timeoutMs = timeoutMinutes * 60_000L;
    }

    public record Session(int sessionId, int userId, String username, String role) {
        public boolean hasRole(String required) {
            int needed = ROLE_ORDER.indexOf(required);
            return needed >= 0 && ROLE_ORDER.indexOf(role) >= needed;
        }
    }

    public String createSession(int userId, String ipHash, String userAgent) {
        byte[] raw = new byte[32];
        rng.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        long now = System.currentTimeMillis();
        try (var conn = db.getConnection();
             var ps = conn.prepareStatement(
                 "INSERT INTO sessions (user_id, token_hash, expires_at, created_at, ip_hash, user_agent) VALUES (?,?,?,?,?,?)")) {
            ps.setInt(1, userId);
            ps.setString(2, hashToken(token));
            ps.setLong(3, now + timeoutMs);
            ps.setLong(4, now);
            ps.setString(5, ipHash);
            ps.setString(6, userAgent);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not store session: " + e.getMessage(), e);
        }
        return token;
    }

    /** The session of an unexpired token whose user is enabled, else null. */
    public Session validate(String token) {
        if (token == null || token.isEmpty()) return null;
        try (var conn = db.getConnection();
             var ps = conn.prepareStatement(
                 "SELECT s.id, s.user_id, u.username, u.role FROM sessions s JOIN users u ON u.id = s.user_id "
                 + "WHERE s.token_hash = ? AND s.expires_at > ? AND u.enabled = 1")) {
            ps.setString(1, hashToken(token));
            ps.setLong(2, System.currentTimeMillis());
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Session(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4));
            }
        } catch (SQLException e) {
            return null;
        }
    }

    public void revokeSession(int sessionId) {
        try (var conn = db.getConnection();
             var ps = conn.prepareStatement("DELETE FROM sessions WHERE id = ?")) {
            ps.setInt(1, sessionId);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    public void purgeExpired() {
        try (var conn = db.getConnection();
             var ps = conn.prepareStatement("DELETE FROM sessions WHERE expires_at <= ?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /** The token of an "Authorization: Bearer <token>" header, else null. */
    public static String extractBearer(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = header.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    private static String hashToken(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
