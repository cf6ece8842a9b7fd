/*
 * Smoke test that the plug-in started under the test server: the console status command must
 * report the web server running, and the default admin's token must read /api/status, whose
 * version and first world are checked.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class PluginStartTest {

    @Test
    void startsTheDashboardAndServesStatusToTheDefaultAdmin() throws Exception {
        TestServer t = TestServer.get();
        assertTrue(t.console("swm status").contains("Web server: Running"));

        String token = t.adminToken();
        HttpResponse<String> response = t.request("GET", "/api/status", token, null);
        assertEquals(200, response.statusCode(), response.body());
        JsonObject status = TestServer.json(response);
        assertEquals("1.0.0", status.get("pluginVersion").getAsString());
        assertEquals("world", status.getAsJsonArray("worlds").get(0).getAsString());
    }
}
