// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.command;

import java.util.*;
import org.bukkit.ChatColor;

/** The console: every permission; messages are printed to stdout without colour codes and kept. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }

    @Override public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        System.out.println(plain);
    }

    /** Every message received so far, colour codes stripped. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
