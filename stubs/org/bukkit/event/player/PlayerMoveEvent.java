// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** The server moves the player to getTo() unless a handler cancelled the move or teleported the player. */
public class PlayerMoveEvent extends PlayerEvent {
    private final Location from;
    private Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }
}
