// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Calls a listener for an event; given to PluginManager.registerEvent instead of an @EventHandler method. */
public interface EventExecutor {
    void execute(Listener listener, Event event);
}
