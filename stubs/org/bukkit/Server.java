// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The server's state: worlds, players (online and offline, by lower-case name), scheduler,
 * scoreboards, boss bars and events. Everything it prints goes to one stream, colour codes left out.
 */
public class Server {
    private final File worldContainer;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File worldContainer, PrintStream out) {
        this.worldContainer = worldContainer;
        this.out = out;
    }

    public void print(String line) {
        out.println(line.replaceAll("§.", ""));
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World addWorld(World world) {
        worlds.put(world.getName(), world);
        return world;
    }

    public World createWorld(WorldCreator creator) {
        World world = worlds.get(creator.name());
        // The creator's environment and other settings are ignored here, so a new world is always
        // NORMAL, unlike Bukkit, which builds it as the creator describes.
        return world != null ? world : addWorld(new World(creator.name(), World.Environment.NORMAL));
    }

    /** The player of that name, online or not, made on first use. */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name, getWorlds().get(0).getSpawnLocation()));
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        // Every online player is counted here, unlike Bukkit, which sends to and counts only those
        // holding the broadcast permission.
        return getOnlinePlayers().size();
    }

    public BossBar createBossBar(String title) {
        BossBar bar = new BossBar(this, title);
        bossBars.add(bar);
        return bar;
    }

    public List<BossBar> getBossBars() {
        return bossBars;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
