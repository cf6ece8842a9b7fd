// Stand-in for the LuckPerms API, for SNKAWatchMap's tests and local runs.
package net.luckperms.api;

import java.util.UUID;

/** A player's permission data; reads the group as currently set. */
public class User {
    private final LuckPerms api;
    private final UUID uuid;

    User(LuckPerms api, UUID uuid) {
        this.api = api;
        this.uuid = uuid;
    }

    public String getPrimaryGroup() { return api.primaryGroup(uuid); }
}
