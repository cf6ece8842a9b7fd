// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    File getDataFolder();

    void onEnable();

    void onDisable();
}
