/*
 * Integration tests for two integrations on the shared server. A GrimAC flag must show up as an
 * anti-cheat alert in the API, and a LuckPerms primary group must show up in the player list.
 * Players join and quit through console commands, and the quit is in finally.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;

import org.junit.jupiter.api.Test;

class GrimAcAndLuckPermsTest {

    @Test
    void aGrimAcFlagBecomesAnAlert() throws Exception {
        TestServer t = TestServer.get();
        // The startup log must show the integration was enabled; if the assertion fails, the whole
        // log is printed.
        assertTrue(t.log.stream().anyMatch(line -> line.contains("GrimAC integration enabled")), t.log.toString());
        t.console("join grimmy");
        try {
            t.console("flag grimmy Speed 12");
            HttpResponse<String> response = t.request("GET", "/api/anticheat/alerts", t.adminToken(), null);
            assertEquals(200, response.statusCode(), response.body());
            JsonObject alert = null;
            for (JsonElement e : JsonParser.parseString(response.body()).getAsJsonArray()) {
                // The last alert for grimmy is the one kept. If there is none, alert stays null
                // and the next line fails with a NullPointerException.
                if ("grimmy".equals(e.getAsJsonObject().get("player").getAsString())) alert = e.getAsJsonObject();
            }
            assertEquals("GrimAC", alert.get("provider").getAsString());
            assertEquals("Speed", alert.get("check").getAsString());
            // The flag given as Speed 12 is reported with severity HIGH.
            assertEquals("HIGH", alert.get("severity").getAsString());
        } finally {
            t.console("quit grimmy");
        }
    }

    @Test
    void theLuckPermsPrimaryGroupShowsInThePlayerList() throws Exception {
        TestServer t = TestServer.get();
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:lucky".getBytes(StandardCharsets.UTF_8));
        // The group is set before the join, under the offline-mode UUID of "lucky", so the player
        // list can show it on the player's first appearance.
        LuckPermsProvider.get().setPrimaryGroup(id, "builder");
        t.console("join lucky");
        try {
            HttpResponse<String> response = t.request("GET", "/api/players", t.adminToken(), null);
            String group = null;
            for (JsonElement e : JsonParser.parseString(response.body()).getAsJsonArray()) {
                if ("lucky".equals(e.getAsJsonObject().get("name").getAsString())) group = e.getAsJsonObject().get("group").getAsString();
            }
            assertEquals("builder", group);
        } finally {
            t.console("quit lucky");
        }
    }
}
