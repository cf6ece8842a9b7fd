/*
 * Drives the plug-in's built-in movement and latency checks end to end. Two simulated players join
 * through the test server's console, and a viewer's WebSocket confirms that each snapshot has been
 * broadcast before the next step. The moderator-only alerts endpoint is then read back. The runner
 * is expected to raise exactly one alert per check, the creative-mode builder none, and a second
 * jump inside the cooldown must add no rows. Both players are quit in the finally block so later
 * tests sharing the server start without them.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InternalSignalsTest {

    @Test
    void speedHighJumpAndHighPingRaiseOneAlertEachOutsideCreative() throws Exception {
        TestServer t = TestServer.get();
        String runner = WebSocketTest.uuid("plRunner").toString();
        String builder = WebSocketTest.uuid("plBuilder").toString();
        t.console("join plRunner");
        t.console("join plBuilder");
        try (WebSocketTest.Client ws = WebSocketTest.Client.open(t, t.userToken("plViewer", "VIEWER"))) {
            // A first reported snapshot is each player's baseline.
            t.console("move plRunner 1.5 63 0.5");
            t.console("set plBuilder gamemode creative");
            // Waiting for the baseline on the socket before the big move means the jump is
            // measured against a known earlier position.
            ws.player(runner, p -> p.has("x") && p.get("x").getAsDouble() == 1.5);
            ws.player(builder, p -> p.has("gamemode") && p.get("gamemode").getAsString().equals("CREATIVE"));

            for (String name : List.of("plRunner", "plBuilder")) {
                // From x 1.5, y 63 to x 201.5, y 93 is a 200-block horizontal and 30-block
                // vertical step in one snapshot, with ping 600 set alongside it.
                t.console("move " + name + " 201.5 93 0.5");
                t.console("set " + name + " ping 600");
            }
            for (String check : List.of("SPEED", "HIGH_JUMP", "HIGH_PING")) {
                ws.await("anticheat_alert", f -> f.getAsJsonObject("data").get("player").getAsString().equals("plRunner")
                        && f.getAsJsonObject("data").get("check").getAsString().equals(check));
            }
            // The builder made the same move, so seeing its snapshot confirms it was analysed, yet
            // no builder alert is expected.
            ws.player(builder, p -> p.has("x") && p.get("x").getAsDouble() == 201.5);

            // Within the 10 s cooldown the same checks fire again but are not raised twice.
            t.console("move plRunner 401.5 123 0.5");
            ws.player(runner, p -> p.has("x") && p.get("x").getAsDouble() == 401.5);
            t.server.callOnMain(() -> null); // lets the main thread finish analysing that snapshot

            HttpResponse<String> response = t.request("GET", "/api/anticheat/alerts", t.userToken("plMod", "MODERATOR"), null);
            assertEquals(200, response.statusCode(), response.body());
            List<String> checks = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(response.body()).getAsJsonArray()) {
                JsonObject alert = e.getAsJsonObject();
                if (alert.get("provider").getAsString().equals("Internal") && List.of("plRunner", "plBuilder").contains(alert.get("player").getAsString())) {
                    checks.add(alert.get("player").getAsString() + " " + alert.get("check").getAsString());
                }
            }
            // Sorting makes the comparison independent of the order in which the endpoint returns
            // rows.
            checks.sort(null);
            assertEquals(List.of("plRunner HIGH_JUMP", "plRunner HIGH_PING", "plRunner SPEED"), checks);
            assertEquals(403, t.request("GET", "/api/anticheat/alerts", t.userToken("plViewer", "VIEWER"), null).statusCode());
        } finally {
            t.console("quit plRunner");
            t.console("quit plBuilder");
        }
    }
}
