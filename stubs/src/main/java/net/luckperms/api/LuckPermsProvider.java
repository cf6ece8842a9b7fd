// Stand-in for the LuckPerms API, for SNKAWatchMap's tests and local runs.
package net.luckperms.api;

/** Static access to the one permissions service of the JVM. */
public final class LuckPermsProvider {
    private static final LuckPerms API = new LuckPerms();

    private LuckPermsProvider() {}

    public static LuckPerms get() { return API; }
}
