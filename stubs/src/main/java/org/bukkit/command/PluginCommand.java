// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.command;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml. */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** props: the command's plugin.yml entry (aliases: a string or a list; usage). */
    public PluginCommand(String name, Map<?, ?> props, Plugin plugin) {
        super(name, props.get("aliases") instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                : props.get("aliases") == null ? List.of() : List.of(String.valueOf(props.get("aliases"))),
                props.get("usage") == null ? "/<command>" : String.valueOf(props.get("usage")));
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; a false result sends the usage. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        try {
            if (!plugin.isEnabled() || executor == null) {
                sender.sendMessage("Cannot run /" + label + ": " + plugin.getName() + " is not enabled.");
            } else if (executor.onCommand(sender, this, label, args)) {
                return true;
            } else {
                sender.sendMessage(getUsage().replace("<command>", label));
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return false;
    }

    /** The completer's answer, or an empty list. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, label, args);
        return out == null ? List.of() : out;
    }
}
