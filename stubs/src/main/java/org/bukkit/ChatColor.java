// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit;

/** Legacy colour codes; toString() gives the section sign and the code. */
public enum ChatColor {
    GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f'), RESET('r');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }

    /** Removes colour and format codes (used for the console). */
    public static String stripColor(String s) {
        return s == null ? null : s.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "");
    }
}
