// Stand-in for the GrimAC anti-cheat plug-in, for SNKAWatchMap's tests and local runs.
package ac.grim.grimac.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player failed a check; vl is the violation level reached. */
public class FlagEvent extends Event {
    private final Player player;
    private final String checkName;
    private final double vl;

    public FlagEvent(Player player, String checkName, double vl) {
        this.player = player;
        this.checkName = checkName;
        this.vl = vl;
    }

    public Player getPlayer() { return player; }
    public String getCheckName() { return checkName; }
    public double getVl() { return vl; }
}
