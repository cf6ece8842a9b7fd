package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.standin.Main;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * One stand-in server with the plug-in enabled, shared by every test in the run. Its config binds
 * the dashboard to 127.0.0.1 on a free port and uses a low bcrypt cost.
 */
final class TestServer {

    static final String ADMIN_PASSWORD = "123456";

    /** Held here: the logging system keeps loggers only weakly, and would drop the handler. */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("SNKAWatchMap");
    private static TestServer shared;

    final File folder;
    final Server server;
    final SNKAWatchMapPlugin plugin;
    final String baseUrl;
    /** Every message the plug-in logged since the server started. */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final HttpClient http = HttpClient.newHttpClient();
    private final File configFile;
    private final String baseConfig;
    private String adminToken;
    private final Map<String, String> userTokens = new HashMap<>();

    static synchronized TestServer get() throws Exception {
        if (shared == null) shared = new TestServer();
        return shared;
    }

    private TestServer() throws Exception {
        folder = Files.createTempDirectory("swm-test").toFile();
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File dataFolder = new File(folder, "plugins/SNKAWatchMap");
        dataFolder.mkdirs();
        configFile = new File(dataFolder, "config.yml");
        baseConfig = String.join("\n",
                "web:",
                "  bind-address: 127.0.0.1",
                "  port: " + port,
                "security:",
                "  bcrypt-cost: 4",
                "  rate-limit-login-attempts: 20",
                "players:",
                "  history-interval-seconds: 1",
                "map:",
                "  dirty-debounce-ms: 500",
                "");
        Files.writeString(configFile.toPath(), baseConfig);
        PLUGIN_LOGGER.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        server = Main.boot(folder);
        plugin = server.enablePlugin(SNKAWatchMapPlugin.class);
        baseUrl = "http://127.0.0.1:" + port;
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        // The default admin is created asynchronously after enable.
        await("default admin", () -> plugin.getAuthService().ownerExists());
    }

    List<String> console(String line) {
        return Main.console(server, line);
    }

    HttpResponse<String> request(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                             : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) builder.header("Authorization", "Bearer " + token);
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    String login(String username, String password) throws Exception {
        HttpResponse<String> response = request("POST", "/api/auth/login", null,
                "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
        assertEquals(200, response.statusCode(), response.body());
        return json(response).get("token").getAsString();
    }

    /** The default admin's token, logged in once for the whole run. */
    synchronized String adminToken() throws Exception {
        if (adminToken == null) adminToken = login("admin", ADMIN_PASSWORD);
        return adminToken;
    }

    /** A token for a dashboard user with that role, created and logged in once. */
    synchronized String userToken(String username, String role) throws Exception {
        if (!userTokens.containsKey(username)) {
            plugin.getAuthService().createUser(username, "pass-" + username, role);
            userTokens.put(username, login(username, "pass-" + username));
        }
        return userTokens.get(username);
    }

    /**
     * Disables and enables the plug-in again with the test config plus extra top-level YAML
     * sections (none of web, security, players, map); "" restores the test config.
     */
    void restartPlugin(String extraYaml) throws Exception {
        Files.writeString(configFile.toPath(), baseConfig + extraYaml);
        server.callOnMain(() -> {
            server.disablePlugin(plugin);
            plugin.setEnabled(true);
            return null;
        });
    }

    static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** Polls every 50 ms for up to 15 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
