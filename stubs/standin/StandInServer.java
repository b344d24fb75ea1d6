// Stand-in for the Paper server (see README): loads the plug-in that plugin.yml names, ticks, and turns
// console lines into players' actions. Not Paper's code.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

/**
 * Drives the plug-in named by plugin.yml on the classpath inside an in-memory server with two
 * worlds, enabling it on construction and disabling it in stop. main has a reader thread queue
 * standard-input lines, and between lines it ticks the scheduler about every 50 ms. run turns each
 * line into a player action that fires the matching event, and prints any runtime error instead of
 * stopping.
 */
public final class StandInServer {
    private static final long TICK_NANOS = 50_000_000L;
    private final Server server;
    private final JavaPlugin plugin;

    /** Starts a server on the folder (the world container) and enables the plug-in that plugin.yml names. */
    public StandInServer(File folder, PrintStream out) throws ReflectiveOperationException, IOException {
        server = new Server(folder, out);
        Bukkit.setServer(server);
        // Paper also makes an end world by default; this stub has only these two.
        server.addWorld(new World("world", World.Environment.NORMAL));
        server.addWorld(new World("world_nether", World.Environment.NETHER));
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Object commands = description.get("commands");
        plugin.init(server, (String) description.getOrDefault("prefix", name), new File(folder, "plugins/" + name),
                commands instanceof Map<?, ?> map ? map.keySet().stream().map(String::valueOf).toList() : List.of());
        server.print("[server] Enabling " + name + " " + description.get("version"));
        // Paper calls onLoad before onEnable; only onEnable runs here.
        plugin.onEnable();
    }

    /** Server folder as argument; reads console lines from standard input and ticks 20 times a second. */
    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // The end of the input stops the server as well.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                host.server.getScheduler().tick();
                nextTick = now + TICK_NANOS;
                continue;
            }
            String line = lines.poll(nextTick - now, TimeUnit.NANOSECONDS);
            if (line != null && !host.run(line)) break;
        }
        host.stop();
    }

    /** Disables the plug-in, as a server stop does. */
    public void stop() {
        plugin.onDisable();
        server.print("[server] Stopped");
    }

    /** Handles one console line; false for "stop". */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "wait" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) server.getScheduler().tick();
                }
                case "join" -> {
                    Player player = server.player(words[1]);
                    player.setOp(words.length > 2 && words[2].equals("op"));
                    player.setOnline(true);
                    server.print("[server] " + player.getName() + " joined");
                    call(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    Player player = online(words[1]);
                    call(new PlayerQuitEvent(player));
                    player.setOnline(false);
                    server.print("[server] " + player.getName() + " left");
                }
                case "item" -> online(words[1]).getInventory().addItem(new ItemStack(material(words[2]), Integer.parseInt(words[3])));
                case "tp" -> {
                    Player player = online(words[1]);
                    move(player, new PlayerTeleportEvent(player, player.getLocation(), new Location(world(words[2]),
                            Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]))));
                }
                case "move" -> {
                    Player player = online(words[1]);
                    Location from = player.getLocation();
                    move(player, new PlayerMoveEvent(player, from, new Location(from.getWorld(), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]), Double.parseDouble(words[4]), from.getYaw(), from.getPitch())));
                }
                case "break", "place" -> {
                    Player player = online(words[1]);
                    Block block = player.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                    boolean breaking = words[0].equals("break");
                    Material type = breaking ? Material.AIR : material(words[5]);
                    boolean cancelled = call(breaking ? new BlockBreakEvent(block, player) : new BlockPlaceEvent(player)).isCancelled();
                    // Paper sets the placed block before firing BlockPlaceEvent and undoes it on
                    // cancel; here the block changes only after the event, and only if it was not
                    // cancelled.
                    if (!cancelled) block.setType(type);
                    server.print("[" + words[0] + "] " + player.getName() + (cancelled ? " cancelled" : " done"));
                }
                // Paper lowers the player's health when the damage event is not cancelled; here
                // only the outcome is printed.
                case "hurt" -> server.print("[hurt] " + words[1] + (call(new EntityDamageEvent(online(words[1]))).isCancelled() ? " cancelled" : " damaged"));
                case "click" -> call(new PlayerInteractEntityEvent(online(words[1]), online(words[2])));
                case "look" -> look(online(words[1]));
                case "block" -> server.print("[block] " + world(words[1]).getType(Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), Integer.parseInt(words[4])));
                case "world" -> {
                    World world = world(words[1]);
                    WorldBorder border = world.getWorldBorder();
                    server.print("[world] " + world.getName() + " " + world.getEnvironment() + " spawn " + where(world.getSpawnLocation())
                            + " border " + where(border.getCenter()) + " size " + border.getSize());
                }
                case "tab" -> {
                    String[] parts = line.substring(line.indexOf('/') + 1).split(" ", -1);
                    PluginCommand command = plugin.getCommand(parts[0]);
                    server.print("[tab] " + (command == null ? List.of() : command.tabComplete(online(words[1]), parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
                }
                default -> {
                    if (words[0].startsWith("/")) command(server.getConsoleSender(), words, 0);
                    else if (words.length > 1 && words[1].startsWith("/")) command(online(words[0]), words, 1);
                    else server.print("[server] Unknown console line: " + line);
                }
            }
        } catch (RuntimeException exception) {
            server.print("[server] " + line + ": " + exception);
        }
        return true;
    }

    private void command(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        PluginCommand command = plugin.getCommand(label);
        if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else command.execute(sender, label, Arrays.copyOfRange(words, at + 1, words.length));
    }

    private <T extends Event> T call(T event) {
        return server.getPluginManager().callEvent(event);
    }

    /** Moves the player to the event's "to", unless it was cancelled or a handler teleported the player. */
    private void move(Player player, PlayerMoveEvent event) {
        call(event);
        if (!event.isCancelled() && player.getLocation().equals(event.getFrom())) player.teleport(event.getTo());
        server.print("[move] " + player.getName() + " " + where(player.getLocation()));
    }

    private void look(Player player) {
        List<String> items = new ArrayList<>();
        int slot = 0;
        for (ItemStack[] part : List.of(player.getInventory().getStorageContents(), player.getInventory().getArmorContents(), player.getInventory().getExtraContents()))
            for (ItemStack item : part) {
                if (item != null) items.add(slot + ":" + item.getType() + "x" + item.getAmount());
                slot++;
            }
        Team team = player.getScoreboard().getEntryTeam(player.getName());
        server.print("[look] " + player.getName() + " " + where(player.getLocation()) + " " + player.getGameMode() + " items " + items
                + " food " + player.getFoodLevel() + " saturation " + player.getSaturation() + " level " + player.getLevel()
                + " exp " + player.getExp() + " team " + (team == null ? "-" : team.getName()) + " bars "
                + server.getBossBars().stream().filter(bar -> bar.getPlayers().contains(player)).map(BossBar::getTitle).toList());
    }

    private static String where(Location location) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("No world " + name);
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("No material " + name);
        return material;
    }
}
