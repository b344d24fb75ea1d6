// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static World createWorld(WorldCreator creator) {
        return server.createWorld(creator);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static int getCurrentTick() {
        return server.getScheduler().getCurrentTick();
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /**
     * Colour and style are ignored in this stub, unlike Bukkit, which gives them to the new bar.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return server.createBossBar(title);
    }
}
