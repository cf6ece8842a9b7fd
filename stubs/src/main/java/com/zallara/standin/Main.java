// Stand-in for the Paper server (Bukkit API), for SNKAWatchMap's tests and local runs.
package com.zallara.standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.Plugin;

/** The launcher: {@code java -jar paper-standin-1.0-server.jar <plugin jars...>}, then console lines on stdin. */
public final class Main {
    /** A console verb, run on the main thread with the words after it. */
    private interface Verb {
        void run(Server server, ConsoleCommandSender console, String[] args);
    }

    /** Console verbs besides "stop" (which console() handles); a new verb is one put() here. */
    private static final Map<String, Verb> VERBS = new LinkedHashMap<>();

    static {
        VERBS.put("help", (server, console, args) -> {
            Set<String> cmds = new TreeSet<>();
            for (Plugin p : server.getPluginManager().getPlugins()) cmds.addAll(p.getDescription().getCommands().keySet());
            console.sendMessage("Verbs: " + String.join(", ", VERBS.keySet()) + ", stop. Plug-in commands: " + String.join(", ", cmds));
        });
    }

    private Main() {}

    public static void main(String[] args) throws IOException {
        Server server = boot(new File("."));
        List<Plugin> plugins = server.loadPlugins(Arrays.stream(args).map(File::new).toList());
        System.out.println("Done: stand-in server ready with plug-ins "
                + plugins.stream().map(p -> p.getName() + (p.isEnabled() ? "" : " (disabled)")).toList() + "; type help or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().replaceFirst("^/", "").equalsIgnoreCase("stop"); ) {
            console(server, line);
        }
        server.shutdown();
        System.exit(0);
    }

    /** Creates the server for a folder, registers it with Bukkit and starts its tick thread. */
    public static Server boot(File folder) {
        Server server = new Server(folder);
        Bukkit.setServer(server);
        server.start();
        return server;
    }

    /**
     * Runs one console line (leading "/" optional) on the main thread, waiting up to 10 s; returns
     * the messages the console received meanwhile, colour codes stripped. "stop" shuts the server down.
     */
    public static List<String> console(Server server, String line) {
        String cmd = line.trim().replaceFirst("^/", "").trim();
        String[] words = cmd.split(" +");
        ConsoleCommandSender console = server.getConsoleSender();
        int mark = console.getMessages().size();
        if (cmd.isEmpty()) return new ArrayList<>();
        if (words[0].equalsIgnoreCase("stop")) {
            server.shutdown();
        } else {
            Verb verb = VERBS.get(words[0].toLowerCase(Locale.ROOT));
            try {
                server.callOnMain(() -> {
                    if (verb != null) verb.run(server, console, Arrays.copyOfRange(words, 1, words.length));
                    else if (!server.dispatchCommand(console, cmd)) console.sendMessage("Unknown command. Type \"help\" for help.");
                    return null;
                }, 10_000);
            } catch (RuntimeException e) {
                console.sendMessage("Console line failed: " + e);
            }
        }
        List<String> all = console.getMessages();
        return new ArrayList<>(all.subList(mark, all.size()));
    }
}
