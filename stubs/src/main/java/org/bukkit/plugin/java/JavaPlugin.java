// Stand-in for the Paper server (Bukkit API), for SNKAWatchMap's tests and local runs.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base of plug-ins: made with the no-arg constructor, then set up by the server through init(). */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Function<String, URL> resources;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    public JavaPlugin() {}

    /** Server side; resources finds a bundled resource by name (null when absent). */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Function<String, URL> resources) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = Logger.getLogger(description.getName());
    }

    /** Server side: enabling runs onEnable; disabling runs onDisable, while still enabled. */
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        if (on) {
            enabled = true;
            onEnable();
        } else {
            try {
                onDisable();
            } finally {
                enabled = false;
            }
        }
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }

    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    public InputStream getResource(String name) {
        URL url = resources.apply(name);
        try {
            var c = url == null ? null : url.openConnection();
            if (c != null) c.setUseCaches(false); // a replaced jar must not be read from a stale cache
            return c == null ? null : c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, or else the bundled one. */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try (InputStream in = file.isFile() ? new FileInputStream(file) : getResource("config.yml")) {
            config = in == null ? new FileConfiguration() : FileConfiguration.load(in);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Cannot load " + file, e);
            config = new FileConfiguration();
        }
    }

    /** Copies the bundled config.yml to the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        try (InputStream in = file.exists() ? null : getResource("config.yml")) {
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot save " + file, e);
        }
    }
}
