/*
 * Integration tests that drive the shared TestServer over HTTP to check dashboard authentication:
 * login, logout, password change, per-session API rate limits and the audit log. Each test gets
 * the same running server from TestServer.get(), and the user names, client keys and world names
 * it creates carry an "au" prefix. Responses are read as JSON through TestServer.json and the
 * error helper below.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AuthApiTest {

    /**
     * Reads the "error" field that failed calls send as their body; if the body has no such field,
     * getAsString fails with an exception.
     */
    private static String error(HttpResponse<String> response) {
        return TestServer.json(response).get("error").getAsString();
    }

    @Test
    void defaultAdminLoginLogoutAndPasswordChange() throws Exception {
        TestServer t = TestServer.get();
        // The default admin was created at first start as the OWNER.
        HttpResponse<String> me = t.request("GET", "/api/auth/me", t.adminToken(), null);
        assertEquals(200, me.statusCode(), me.body());
        assertEquals("admin", TestServer.json(me).get("username").getAsString());
        assertEquals("OWNER", TestServer.json(me).get("role").getAsString());

        // Past the login limit even the right password is refused (own client key, not the suite's IP).
        for (int i = 0; i < 20; i++) t.plugin.getAuthService().authenticate("admin", "wrong", "au-client");
        // -1 is the refusal result here, and it is returned even though the password is right:
        // twenty failures under this key are enough to reach the limit.
        assertEquals(-1, t.plugin.getAuthService().authenticate("admin", TestServer.ADMIN_PASSWORD, "au-client"));

        t.plugin.getAuthService().createUser("au-pw", "au-old-pass", "VIEWER");
        String first = t.login("au-pw", "au-old-pass");
        String change = "/api/auth/change-password";
        // Three attempts run in this order: a mismatched confirmation, a wrong current password,
        // then a valid change. Each of the first two gets 400 with its own message and leaves the
        // old password in place, which is why the third attempt still succeeds with au-old-pass.
        HttpResponse<String> r = t.request("POST", change, first,
                "{\"currentPassword\":\"au-old-pass\",\"newPassword\":\"au-new-pass\",\"confirmPassword\":\"au-other\"}");
        assertEquals(400, r.statusCode());
        assertEquals("New passwords do not match", error(r));
        r = t.request("POST", change, first,
                "{\"currentPassword\":\"not-it-at-all\",\"newPassword\":\"au-new-pass\",\"confirmPassword\":\"au-new-pass\"}");
        assertEquals(400, r.statusCode());
        assertEquals("Current password is incorrect", error(r));
        r = t.request("POST", change, first,
                "{\"currentPassword\":\"au-old-pass\",\"newPassword\":\"au-new-pass\",\"confirmPassword\":\"au-new-pass\"}");
        assertEquals(200, r.statusCode(), r.body());

        // Once the password has changed, the old one gets 401 and the body contains no token.
        r = t.request("POST", "/api/auth/login", null, "{\"username\":\"au-pw\",\"password\":\"au-old-pass\"}");
        assertEquals(401, r.statusCode());
        assertFalse(r.body().contains("token"));
        String second = t.login("au-pw", "au-new-pass");
        assertEquals("au-pw", TestServer.json(t.request("GET", "/api/auth/me", second, null)).get("username").getAsString());

        // Logout revokes only the session that made the request.
        assertEquals(200, t.request("POST", "/api/auth/logout", second, null).statusCode());
        // The logged-out token now gets 401. The token first was created before the password
        // change, and it still gets 200, so neither the change nor the logout ended that session.
        assertEquals(401, t.request("GET", "/api/auth/me", second, null).statusCode());
        assertEquals(200, t.request("GET", "/api/auth/me", first, null).statusCode());
    }

    @Test
    void readEndpointsNeedATokenAndAreRateLimitedPerSession() throws Exception {
        TestServer t = TestServer.get();
        String token = t.userToken("au-rate", "VIEWER");
        // These five reads check values from the test server's setup, and each one uses one
        // request from this session's budget.
        JsonObject status = TestServer.json(t.request("GET", "/api/status", token, null));
        assertEquals("1.0.0", status.get("pluginVersion").getAsString());
        assertTrue(status.has("tps") && status.has("memory"), status.toString());
        JsonObject config = TestServer.json(t.request("GET", "/api/config", token, null));
        assertEquals(128, config.get("tileSize").getAsInt());
        assertFalse(config.get("undergroundEnabled").getAsBoolean());
        JsonArray worlds = JsonParser.parseString(t.request("GET", "/api/worlds", token, null).body()).getAsJsonArray();
        assertEquals("world", worlds.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("NORMAL", worlds.get(0).getAsJsonObject().get("environment").getAsString());
        JsonObject render = TestServer.json(t.request("GET", "/api/render/status", token, null));
        assertTrue(render.has("queueSize") && render.has("paused"), render.toString());
        JsonObject perf = TestServer.json(t.request("GET", "/api/performance", token, null));
        assertEquals("safe", perf.get("profile").getAsString());
        assertTrue(perf.getAsJsonObject("database").has("executedWrites"), perf.toString());

        // Calls without a token are refused with 401. They do not use this session's budget: that
        // is why exactly 295 calls pass below.
        for (String path : new String[] {"/api/status", "/api/config", "/api/worlds", "/api/render/status", "/api/performance"}) {
            assertEquals(401, t.request("GET", path, null, null).statusCode(), path);
        }

        // Default max-api-requests-per-minute is 300; five were spent above.
        int passed = -1;
        // passed holds the loop index of the first 429. With 300 allowed and 5 spent, indexes 0 to
        // 294 succeed and index 295 is the first refused. The loop stops once passed is set; if no
        // 429 comes within 400 calls, passed stays -1 and the assertion fails.
        for (int i = 0; i < 400 && passed < 0; i++) {
            HttpResponse<String> r = t.request("GET", "/api/config", token, null);
            if (r.statusCode() == 429) passed = i;
            else assertEquals(200, r.statusCode(), r.body());
        }
        assertEquals(295, passed);
        // This 429 comes from /api/status even though the budget was used up on /api/config, so
        // the budget belongs to the session, not to each path.
        assertEquals("Too many API requests", error(t.request("GET", "/api/status", token, null)));
        // Another session keeps its own budget.
        assertEquals(200, t.request("GET", "/api/config", t.adminToken(), null).statusCode());
    }

    @Test
    void auditLogListsActionsNewestFirstForAdminsOnly() throws Exception {
        // Render jobs write their audit rows through the asynchronous writer, so each wait calls
        // flushNow before reading the audit list again.
        TestServer t = TestServer.get();
        String admin = t.adminToken();
        assertEquals(200, t.request("POST", "/api/render/world/au_audit_one", admin, null).statusCode());
        // A one-element array lets the await lambda pass the first row's timestamp out.
        long[] firstAt = {0};
        TestServer.await("first audit row", () -> {
            t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
            firstAt[0] = timestampOf(audit(t, admin), "au_audit_one");
            return firstAt[0] > 0;
        });
        // After this wait the clock is past the first timestamp, so the second row's timestamp is
        // strictly later. The newest-first order then cannot rest on a tie.
        TestServer.await("the clock to move on", () -> System.currentTimeMillis() > firstAt[0]);
        assertEquals(200, t.request("POST", "/api/render/world/au_audit_two", admin, null).statusCode());
        TestServer.await("second audit row", () -> {
            t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
            return timestampOf(audit(t, admin), "au_audit_two") > 0;
        });

        JsonArray rows = audit(t, admin);
        int one = -1, two = -1;
        // previous starts at Long.MAX_VALUE, so the first row always passes the non-increasing
        // check.
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            assertTrue(row.get("timestamp").getAsLong() <= previous, "not newest first: " + rows);
            previous = row.get("timestamp").getAsLong();
            // target may be JSON null, because the serializer writes null fields. The au_audit_
            // prefix skips rows written by other tests.
            if (!row.get("target").isJsonNull() && row.get("target").getAsString().startsWith("au_audit_")) {
                assertEquals("RENDER_JOB_STARTED", row.get("action").getAsString());
                assertEquals("admin", row.get("username").getAsString());
                if (row.get("target").getAsString().equals("au_audit_one")) one = i; else two = i;
            }
        }
        // two must be found and come before one, which means the newer job is listed first. one >=
        // 0 follows from two < one.
        assertTrue(two >= 0 && two < one, rows.toString());

        // Each role logs in as its own new user, and /api/audit refuses both of them with 403.
        for (String role : new String[] {"VIEWER", "MODERATOR"}) {
            HttpResponse<String> r = t.request("GET", "/api/audit", t.userToken("au-audit-" + role.toLowerCase(), role), null);
            assertEquals(403, r.statusCode(), role);
        }
    }

    /**
     * Asserts 200 and parses the audit array. The checked exceptions from request are wrapped, so
     * this helper can be called inside await lambdas.
     */
    private static JsonArray audit(TestServer t, String token) {
        try {
            HttpResponse<String> r = t.request("GET", "/api/audit", token, null);
            assertEquals(200, r.statusCode(), r.body());
            return JsonParser.parseString(r.body()).getAsJsonArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the timestamp of the first row with this target, or 0 if there is none; the await
     * loops treat 0 as "not written yet".
     */
    private static long timestampOf(JsonArray rows, String target) {
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            if (!row.get("target").isJsonNull() && target.equals(row.get("target").getAsString())) {
                return row.get("timestamp").getAsLong();
            }
        }
        return 0;
    }
}
