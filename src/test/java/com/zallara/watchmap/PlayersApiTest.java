/*
 * Integration tests for the player and admin REST endpoints, run against the shared test server
 * with console-simulated players. The first test walks a moderator through listing, details,
 * history, inventory and ender chest, checking response caching, audit rows and role-based 403s.
 * The second checks which roles may teleport, message and freeze, and what each action does in the
 * game. Helpers wrap a 200-checked GET, JSON parsing and an audit-log count. Every joined player
 * is quit in finally so the shared server is left as it was found.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.watchmap.storage.AuditLogRepository;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PlayersApiTest {

    @Test
    void playersHistoryInventoryAndEnderChestAreServedByRole() throws Exception {
        TestServer t = TestServer.get();
        String mod = t.userToken("plMod", "MODERATOR");
        UUID id = WebSocketTest.uuid("plAnna");
        t.console("join plAnna");
        try {
            assertTrue(t.request("GET", "/api/players", mod, null).body().contains("\"name\":\"plAnna\""));
            HttpResponse<String> detail = t.request("GET", "/api/players/" + id, mod, null);
            assertEquals("plAnna", TestServer.json(detail).get("name").getAsString());
            Player anna = t.server.getPlayerExact("plAnna");
            anna.getInventory().setItem(37, new ItemStack(Material.LEATHER_LEGGINGS));
            anna.getInventory().setItem(38, new ItemStack(Material.LEATHER_CHESTPLATE));
            // Leather leggings give 2 armour points and the chestplate 3, which makes the expected
            // 5. The endpoint is polled because the details may lag the change.
            TestServer.await("leather armour points", () -> JsonParser.parseString(get(t, "/api/players/" + id, mod))
                    .getAsJsonObject().get("armorPoints").getAsInt() == 5);
            // A well-formed UUID with no matching player gives 404, while a malformed one gives
            // 400.
            assertEquals(404, t.request("GET", "/api/players/" + WebSocketTest.uuid("plNobody"), mod, null).statusCode());
            assertEquals(400, t.request("GET", "/api/players/not-a-uuid", mod, null).statusCode());

            TestServer.await("history rows", () -> {
                // History rows are written through the async writer, so each poll forces a flush
                // before reading.
                t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
                return array(get(t, "/api/players/" + id + "/history", mod)).size() > 0;
            });
            JsonObject row = array(get(t, "/api/players/" + id + "/history", mod)).get(0).getAsJsonObject();
            assertEquals("world", row.get("world").getAsString());

            t.console("give plAnna DIAMOND_SWORD");
            JsonObject inventory = JsonParser.parseString(get(t, "/api/players/" + id + "/inventory", mod)).getAsJsonObject();
            assertEquals("DIAMOND_SWORD", inventory.getAsJsonArray("hotbar").get(0).getAsJsonObject().get("type").getAsString());
            assertFalse(inventory.has("enderChest"));
            t.console("give plAnna BREAD 3");
            // The bread goes into hotbar slot 1, but the reply still comes from the cache, so AIR
            // is expected until the cache expires.
            assertEquals("AIR", slot1(get(t, "/api/players/" + id + "/inventory", mod)), "the cached reply");
            t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
            // Two inventory reads were made but only one audit row is expected, so the cached
            // reply is not logged again.
            assertEquals(1, audits(t, "plMod", "INVENTORY_VIEWED", id.toString()));
            TestServer.await("the cache to expire", () -> "BREAD".equals(slot1(get(t, "/api/players/" + id + "/inventory", mod))));

            String viewer = t.userToken("plViewer", "VIEWER");
            assertEquals(403, t.request("GET", "/api/players/" + id + "/enderchest", viewer, null).statusCode());
            assertEquals(403, t.request("GET", "/api/players/" + id + "/inventory", viewer, null).statusCode());
            TestServer.await("the denial in the audit log", () -> {
                t.plugin.getDatabaseManager().getAsyncWriter().flushNow();
                // The denied ender chest read is audited with target "enderchest:" plus the UUID,
                // and exactly one such row is expected.
                return audits(t, "plViewer", "PERMISSION_DENIED", "enderchest:" + id) == 1;
            });
            // A moderator is refused the ender chest too; the admin token gets all 27 slots.
            assertEquals(403, t.request("GET", "/api/players/" + id + "/enderchest", mod, null).statusCode());
            JsonObject ender = JsonParser.parseString(get(t, "/api/players/" + id + "/enderchest", t.adminToken())).getAsJsonObject();
            assertEquals(27, ender.getAsJsonArray("enderChest").size());
        } finally {
            t.console("quit plAnna");
        }
    }

    @Test
    void adminActionsTeleportMessageAndFreezeByRole() throws Exception {
        TestServer t = TestServer.get();
        String boss = t.userToken("plBoss", "ADMIN");
        String mod = t.userToken("plMod", "MODERATOR");
        t.console("join plFirst op");
        t.console("join plBoss op");
        t.console("join plTarget");
        String target = "{\"uuid\":\"" + WebSocketTest.uuid("plTarget") + "\"";
        Player first = t.server.getPlayerExact("plFirst");
        Player bossPlayer = t.server.getPlayerExact("plBoss");
        Player victim = t.server.getPlayerExact("plTarget");
        try {
            // No op is named "admin", so the first op online is moved.
            t.console("move plTarget 40.5 70 -30.5");
            assertEquals(200, t.request("POST", "/api/admin/teleport-to-player", t.adminToken(), target + "}").statusCode());
            TestServer.await("plFirst at plTarget", () -> at(first, 40.5, -30.5));
            t.console("move plTarget -20.5 70 12.5");
            assertEquals(200, t.request("POST", "/api/admin/teleport-to-player", boss, target + "}").statusCode());
            TestServer.await("plBoss at plTarget", () -> at(bossPlayer, -20.5, 12.5));
            // The ADMIN token for plBoss moved the op of that name and left plFirst where it was,
            // so the player moved depends on the account making the call.
            assertTrue(at(first, 40.5, -30.5));
            assertEquals(403, t.request("POST", "/api/admin/teleport-to-player", mod, target + "}").statusCode());

            // Blank and 257-character messages are sent without a status check; the count below
            // shows that neither reached the player.
            t.request("POST", "/api/admin/send-message", mod, target + ",\"message\":\"   \"}");
            t.request("POST", "/api/admin/send-message", mod, target + ",\"message\":\"" + "x".repeat(257) + "\"}");
            String longest = "y".repeat(256);
            // 256 characters is the longest message accepted.
            assertEquals(200, t.request("POST", "/api/admin/send-message", mod, target + ",\"message\":\"" + longest + "\"}").statusCode());
            // The delivered text carries a red "[Admin]" prefix and a white body, written with
            // legacy colour codes.
            TestServer.await("the message", () -> victim.getMessages().contains("§c[Admin] §f" + longest));
            assertEquals(1, victim.getMessages().stream().filter(m -> m.contains("[Admin]")).count(), victim.getMessages().toString());
            // A body with no message field is rejected with 400.
            assertEquals(400, t.request("POST", "/api/admin/send-message", mod, target + "}").statusCode());

            // Freeze needs more than MODERATOR, and a bad UUID or a body that is not JSON is
            // rejected with 400.
            assertEquals(403, t.request("POST", "/api/admin/freeze", mod, target + "}").statusCode());
            assertEquals(400, t.request("POST", "/api/admin/freeze", boss, "{\"uuid\":\"nope\"}").statusCode());
            assertEquals(400, t.request("POST", "/api/admin/freeze", boss, "not json").statusCode());
            // Freeze toggles: the first call reports frozen true and the next console move is
            // cancelled, and a second call reports false and lets the same move through.
            HttpResponse<String> frozen = t.request("POST", "/api/admin/freeze", boss, target + "}");
            assertTrue(TestServer.json(frozen).get("frozen").getAsBoolean());
            assertTrue(t.console("move plTarget -18.5 70 12.5").contains("plTarget's move was cancelled"));
            assertFalse(TestServer.json(t.request("POST", "/api/admin/freeze", boss, target + "}")).get("frozen").getAsBoolean());
            assertTrue(t.console("move plTarget -18.5 70 12.5").contains("plTarget moved to -18.5 70.0 12.5"));
        } finally {
            t.console("quit plTarget");
            t.console("quit plBoss");
            t.console("quit plFirst");
        }
    }

    private static boolean at(Player p, double x, double z) {
        Location l = p.getLocation();
        // Exact double comparison works because the expected values are the same literals the
        // moves were made with.
        return l.getX() == x && l.getZ() == z;
    }

    private static String get(TestServer t, String path, String token) {
        // Checked exceptions from request are wrapped so this helper can run inside await lambdas;
        // it fails unless the status is 200.
        try {
            HttpResponse<String> response = t.request("GET", path, token, null);
            assertEquals(200, response.statusCode(), response.body());
            return response.body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray array(String body) {
        return JsonParser.parseString(body).getAsJsonArray();
    }

    private static String slot1(String inventory) {
        JsonObject o = JsonParser.parseString(inventory).getAsJsonObject();
        return o.getAsJsonArray("hotbar").get(1).getAsJsonObject().get("type").getAsString();
    }

    private static long audits(TestServer t, String user, String action, String target) {
        int n = 0;
        // Reads up to 500 recent audit rows straight from the repository. Username and target are
        // matched as substrings of each row's JSON text, and the action by exact equality.
        for (JsonElement e : new AuditLogRepository(t.plugin.getDatabaseManager()).getRecent(500)) {
            JsonObject row = e.getAsJsonObject();
            if (row.toString().contains("\"username\":\"" + user + "\"") && action.equals(row.get("action").getAsString())
                    && row.toString().contains("\"target\":\"" + target + "\"")) n++;
        }
        return n;
    }
}
