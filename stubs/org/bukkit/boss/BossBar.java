// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/** Prints its title, with the players who see it, whenever the text changes. */
public class BossBar {
    private final Server server;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private String shown;
    private double progress = 1;

    public BossBar(Server server, String title) {
        this.server = server;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (title.equals(shown)) return;
        shown = title;
        server.print("[bossbar] " + title + " -> " + players.stream().map(Player::getName).toList());
    }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public void removeAll() {
        players.clear();
    }

    public List<Player> getPlayers() {
        return players;
    }
}
