// Stand-in for the GrimAC anti-cheat plug-in, for SNKAWatchMap's tests and local runs.
package ac.grim.grimac;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The anti-cheat plug-in "GrimAC", enabled by the launcher when the server boots. It checks nothing
 * itself: the console verb "flag" fires its {@link ac.grim.grimac.events.FlagEvent}.
 */
public class GrimAC extends JavaPlugin {
    /** Its description, built here: the stubs jar carries no plugin.yml. */
    public static PluginDescriptionFile description() {
        return new PluginDescriptionFile("GrimAC", "1.0-standin", GrimAC.class.getName());
    }
}
