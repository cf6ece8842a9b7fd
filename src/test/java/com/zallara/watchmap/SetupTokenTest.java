/*
 * Checks the one-time setup token that creates the first OWNER account, using a migrated database
 * in a temporary folder and an AuthService built on it. consumeSetupToken returns null on success
 * and an error message otherwise. The test moves through every state in order: no token yet, a
 * token that refuses bad input, a successful use that removes the token and stores the owner, and
 * then no new token once an owner exists.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.watchmap.security.AuditLogger;
import com.zallara.watchmap.security.AuthService;
import com.zallara.watchmap.security.PasswordHasher;
import com.zallara.watchmap.security.RateLimiter;
import com.zallara.watchmap.storage.AuditLogRepository;
import com.zallara.watchmap.storage.DatabaseManager;
import com.zallara.watchmap.storage.MigrationManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupTokenTest {

    @Test
    void theSetupTokenCreatesTheFirstOwnerOnce(@TempDir File dir) throws Exception {
        Logger logger = Logger.getLogger("au-setup");
        DatabaseManager db = new DatabaseManager(dir, logger);
        db.open();
        try {
            new MigrationManager(db, logger).migrate();
            AuthService auth = new AuthService(db, new PasswordHasher(4), new RateLimiter(5, 60_000),
                    new AuditLogger(new AuditLogRepository(db), logger, true), logger);
            // Before generateSetupTokenIfNeeded runs, any input is refused, whatever the token
            // text.
            assertEquals("No setup token active", auth.consumeSetupToken("anything", "au_owner", "long-enough"));

            auth.generateSetupTokenIfNeeded();
            String token = auth.getSetupToken();
            // Later checks append to this token and reuse it, so it must be non-null here.
            assertEquals(24, token.length());
            assertEquals("Invalid setup token", auth.consumeSetupToken(token + "x", "au_owner", "long-enough"));
            assertEquals("Invalid setup token", auth.consumeSetupToken(null, "au_owner", "long-enough"));
            // "au" has 2 characters, one below the 3-32 range; the next line tries 33, one above
            // it.
            assertEquals("Username must be 3-32 chars", auth.consumeSetupToken(token, "au", "long-enough"));
            assertEquals("Username must be 3-32 chars", auth.consumeSetupToken(token, "a".repeat(33), "long-enough"));
            assertEquals("Password must be at least 8 chars", auth.consumeSetupToken(token, "au_owner", "short"));
            // The space and the "!" are what make this name fail, since its length is within
            // range.
            assertEquals("Username contains invalid characters", auth.consumeSetupToken(token, "au owner!", "long-enough"));
            // None of the refused attempts created an owner or used up the token, which still
            // succeeds on the next call.
            assertFalse(auth.ownerExists());

            assertNull(auth.consumeSetupToken(token, "au_owner", "long-enough"));
            assertNull(auth.getSetupToken());
            assertTrue(auth.ownerExists());
            // Reads the role straight from the users table to confirm the account was stored as
            // OWNER.
            try (Connection c = db.getConnection();
                 PreparedStatement ps = c.prepareStatement("SELECT role FROM users WHERE username = 'au_owner'");
                 ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("OWNER", rs.getString(1));
            }
            // A positive result means the new owner can log in with the password given at setup.
            assertTrue(auth.authenticate("au_owner", "long-enough", "au-setup") > 0);
            // The token is removed after one successful use, so a second owner cannot be created
            // with it.
            assertEquals("No setup token active", auth.consumeSetupToken(token, "au_second", "long-enough"));
            // With an owner in place no new token is generated.
            auth.generateSetupTokenIfNeeded();
            assertNull(auth.getSetupToken());
        } finally {
            // Closing in finally releases the database even when an assertion fails.
            db.close();
        }
    }
}
