// Stand-in for the LuckPerms API, for SNKAWatchMap's tests and local runs.
package net.luckperms.api;

import org.bukkit.entity.Player;

/** Finds the permission user of a server player (T is {@link Player}). */
public class PlayerAdapter<T> {
    private final LuckPerms api;

    PlayerAdapter(LuckPerms api) { this.api = api; }

    public User getUser(T player) { return new User(api, ((Player) player).getUniqueId()); }
}
