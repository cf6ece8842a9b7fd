/*
 * Manages dashboard accounts: the first-run setup token, password changes, user creation and
 * login. Each database step opens its own connection from DatabaseManager and closes it with
 * try-with-resources. Most public methods return a String that is null on success or holds a
 * message for the user. Login first passes through RateLimiter, keyed by ipKey, and then writes
 * success or failure to AuditLogger. The setup token lives only in memory, so
 * generateSetupTokenIfNeeded must run before consumeSetupToken can succeed.
 */
package com.zallara.watchmap.security;

import com.zallara.watchmap.storage.DatabaseManager;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.logging.Logger;

public final class AuthService {

    private final DatabaseManager db;
    private final PasswordHasher  hasher;
    private final RateLimiter     loginRateLimiter;
    private final AuditLogger     auditLogger;
    private final Logger          logger;

    private final SecureRandom rng = new SecureRandom();
    /**
     * Null means no setup is pending. Volatile, so a token created at startup is visible to
     * request threads.
     */
    private volatile String    pendingSetupToken = null;

    public AuthService(DatabaseManager db, PasswordHasher hasher,
                       RateLimiter loginRateLimiter, AuditLogger auditLogger, Logger logger) {
        this.db               = db;
        this.hasher           = hasher;
        this.loginRateLimiter = loginRateLimiter;
        this.auditLogger      = auditLogger;
        this.logger           = logger;
    }

    // ── First-run setup ───────────────────────────────────────────────────────

    public void generateSetupTokenIfNeeded() {
        // Runs only when no enabled OWNER row is found. ownerExists also reports false on a SQL
        // error, so a token is generated in that case too.
        if (ownerExists()) return;
        // 18 random bytes encode to exactly 24 URL-safe Base64 characters, with no padding needed.
        byte[] raw = new byte[18];
        rng.nextBytes(raw);
        pendingSetupToken = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        // The token is written in plain text to the server log so the operator can read it from
        // the console.
        logger.info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        logger.info("\u2551  SNKAWatchMap \u2014 First Run Setup                              \u2551");
        logger.info("\u2551  Open the dashboard and use this token to create an account: \u2551");
        logger.info("\u2551  " + pendingSetupToken + "                    \u2551");
        logger.info("\u2551  This token is single-use and will expire on plugin reload.  \u2551");
        logger.info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
    }

    public String getSetupToken() {
        return pendingSetupToken;
    }

    /**
     * Checks the token first, then the username, then the password. Returns null only after the
     * account row is inserted.
     */
    public String consumeSetupToken(String token, String username, String password) {
        if (pendingSetupToken == null) return "No setup token active";
        if (!pendingSetupToken.equals(token)) return "Invalid setup token";
        // Length is checked before the regex, so a name that is too short or too long gets the
        // length message. The regex then limits the name to letters, digits, underscore and
        // hyphen.
        if (username == null || username.length() < 3 || username.length() > 32) return "Username must be 3-32 chars";
        if (password == null || password.length() < 8) return "Password must be at least 8 chars";
        if (!username.matches("[a-zA-Z0-9_\\-]{3,32}")) return "Username contains invalid characters";

        String err = createUser(username, password, "OWNER");
        // On failure the token stays active, so setup can be retried with a different name.
        if (err != null) return err;
        // The token is cleared only after success, which makes it work once.
        pendingSetupToken = null;
        return null;
    }

    // ── Password change ───────────────────────────────────────────────────────

    public String changePassword(int userId, String currentPassword, String newPassword) {
        // Only the new password's length is validated here. The current password is checked
        // against the stored hash below.
        if (newPassword == null || newPassword.length() < 8) return "New password must be at least 8 characters";

        // Verification and the update use separate connections, with no transaction between them.
        try (var conn = db.getConnection();
             var ps = conn.prepareStatement("SELECT password_hash FROM users WHERE id = ?")) {
            ps.setInt(1, userId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) return "User not found";
                String storedHash = rs.getString("password_hash");
                // An unknown id and a wrong password return different messages.
                if (!hasher.verify(currentPassword, storedHash)) return "Current password is incorrect";
            }
        } catch (SQLException e) { return "Database error: " + e.getMessage(); }

        String newHash = hasher.hash(newPassword);
        try (var conn = db.getConnection();
             var ps = conn.prepareStatement("UPDATE users SET password_hash = ?, last_login_at = ? WHERE id = ?")) {
            ps.setString(1, newHash);
            ps.setLong(2, System.currentTimeMillis());
            ps.setInt(3, userId);
            ps.executeUpdate();
        } catch (SQLException e) { return "Failed to update password: " + e.getMessage(); }

        return null;
    }

    // ── User management ───────────────────────────────────────────────────────

    public String createDefaultAdmin(String username, String password) {
        // Refuses if any enabled owner exists, then checks the name separately, so the message
        // says which condition failed.
        if (ownerExists()) return "Owner already exists";
        if (userExists(username)) return "Admin username already taken";
        return createUser(username, password, "OWNER");
    }

    /**
     * Stores role as given and inserts the account as enabled. No username or password rules are
     * applied here, so callers such as consumeSetupToken validate first.
     */
    public String createUser(String username, String password, String role) {
        // userExists reports false on a SQL error, leaving the INSERT to decide. Its failure comes
        // back as a database error message.
        if (userExists(username)) return "Username already taken";
        String hash = hasher.hash(password);
        try (var conn = db.getConnection();
             var ps = conn.prepareStatement(
                 "INSERT INTO users (username, password_hash, role, created_at, enabled) VALUES (?,?,?,?,1)")) {
            ps.setString(1, username);
            ps.setString(2, hash);
            ps.setString(3, role);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            return "Database error: " + e.getMessage();
        }
        return null;
    }

    // ── Login ─────────────────────────────────────────────────────────────────

    public int authenticate(String username, String password, String ipKey) {
        // The rate-limit check runs first. A refusal returns -1 with no audit entry, so blocked
        // attempts leave no LOGIN_FAILED record. Every call counts toward the limit, including
        // ones that go on to succeed.
        if (!loginRateLimiter.tryAcquire(ipKey)) return -1;
        try (var conn = db.getConnection();
             var ps   = conn.prepareStatement(
                 "SELECT id, password_hash, enabled FROM users WHERE username = ?")) {
            ps.setString(1, username);
            try (var rs = ps.executeQuery()) {
                // An unknown username, a disabled account and a wrong password all fall through to
                // the same failure path, so the caller gets -1 in each case.
                if (rs.next()) {
                    boolean enabled    = rs.getBoolean("enabled");
                    String  storedHash = rs.getString("password_hash");
                    if (enabled && hasher.verify(password, storedHash)) {
                        int id = rs.getInt("id");
                        // The last-login write uses its own connection while this result set is
                        // still open.
                        updateLastLogin(id);
                        auditLogger.loginSuccess(username, ipKey);
                        return id;
                    }
                }
            }
        } catch (SQLException e) {
            // A database error is logged here and then also recorded as a failed login below.
            logger.warning("Auth DB error: " + e.getMessage());
        }
        auditLogger.loginFailed(username, ipKey);
        // -1 is the only failure value. Success returns the row's users.id.
        return -1;
    }

    private void updateLastLogin(int userId) {
        try (var conn = db.getConnection();
             var ps = conn.prepareStatement(
                 "UPDATE users SET last_login_at = ? WHERE id = ?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, userId);
            ps.executeUpdate();
        } catch (SQLException ignored) { /* non-critical */ }
    }

    private boolean userExists(String username) {
        try (var conn = db.getConnection();
             var ps   = conn.prepareStatement("SELECT 1 FROM users WHERE username = ? LIMIT 1")) {
            ps.setString(1, username);
            try (var rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException e) { return false; }
    }

    /**
     * Only enabled owners count, so disabling every owner lets generateSetupTokenIfNeeded and
     * createDefaultAdmin proceed again.
     */
    public boolean ownerExists() {
        try (var conn = db.getConnection();
             var ps   = conn.prepareStatement(
                 "SELECT 1 FROM users WHERE role = 'OWNER' AND enabled = 1 LIMIT 1");
             var rs   = ps.executeQuery()) {
            return rs.next();
        } catch (SQLException e) { return false; }
    }
}
