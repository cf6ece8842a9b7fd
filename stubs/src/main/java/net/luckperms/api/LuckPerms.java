// Stand-in for the LuckPerms API, for SNKAWatchMap's tests and local runs.
package net.luckperms.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/** The permissions service: only each player's primary group, "default" until set, kept by UUID. */
public class LuckPerms {
    public static final String DEFAULT_GROUP = "default";

    private final Map<UUID, String> groups = new ConcurrentHashMap<>();

    LuckPerms() {}

    /** An adapter for the server's player type; only {@link Player} is one. */
    public <T> PlayerAdapter<T> getPlayerAdapter(Class<T> playerClass) {
        if (playerClass != Player.class) throw new IllegalArgumentException("Not the server's player type: " + playerClass.getName());
        return new PlayerAdapter<>(this);
    }

    String primaryGroup(UUID player) { return groups.getOrDefault(player, DEFAULT_GROUP); }

    /** Stand-in side (the console verb "group"): sets a player's primary group. */
    public void setPrimaryGroup(UUID player, String group) { groups.put(player, group); }
}
