package com.zallara.watchmap.security;

import org.mindrot.jbcrypt.BCrypt;

/**
 * bcrypt password hashing; the cost comes from security.bcrypt-cost.
 */
public final class PasswordHasher {

    private final int cost;

    public PasswordHasher(int cost) {
        this.cost = cost;
    }

    public String hash(String password) {
        return BCrypt.hashpw(password, BCrypt.gensalt(cost));
    }

    /** A missing or malformed hash never verifies. */
    public boolean verify(String password, String hash) {
        if (password == null || hash == null) return false;
        try {
            return BCrypt.checkpw(password, hash);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
