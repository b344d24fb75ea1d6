/*
 * Runs one admin-controlled event at a time on a chosen world: either a OneBlock build round on a
 * bedrock platform, or a hide-and-seek round with a single seeker. The /event admin subcommands
 * open an event, add participants and staff, and start it, optionally through a boss-bar
 * countdown. In hide-and-seek, a second countdown holds the seeker in place until seeking turns
 * on. Each participant's and staff member's inventory, position and stats are snapshotted on entry
 * and written back on leave, quit, stop or plugin disable. The listeners read the shared mode and
 * flag fields to freeze movement, block building or damage, and to record tags, while resetEvent
 * returns players, platform, world border and name tags to their earlier state.
 */
package nl.obvara;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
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
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Plugin, listener, command executor and tab completer in one instance, so all event state lives
 * in these fields. The scheduled tasks here are synchronous, so they run on the same server thread
 * as the event handlers and commands that change that state.
 */
public final class PaperEvents extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * NONE means no event is open. The other two values are set only by the open commands and put
     * back to NONE only by resetEvent.
     */
    private enum Mode {NONE, ONEBLOCK, HIDEANDSEEK}

    private Mode mode = Mode.NONE;
    private World map;
    /**
     * Set to true only in activateEvent, and back to false by the open commands or resetEvent.
     * addspeler, seeker and join all refuse once it is true.
     */
    private boolean started;
    /**
     * In hide-and-seek this becomes true only when the hide countdown ends. Until then onMove
     * holds the seeker in place and onTag ignores the seeker's clicks.
     */
    private boolean seeking;
    /**
     * Set by the stilstaan command. While true, onMove pins every participant except the
     * hide-and-seek seeker and hiders whose retry hide timer is still running.
     */
    private boolean participantsFrozen;
    /**
     * Chosen with the seeker command from existing participants. It is cleared when that player
     * quits, which makes checkWinner stop the round.
     */
    private UUID seeker;
    /**
     * Key set is the membership test used by every listener; the value is the snapshot taken when
     * the player was added, and it is written back on leave.
     */
    private final Map<UUID, PlayerState> participants = new HashMap<>();
    /**
     * Staff are kept apart from participants, so the freeze, build and damage rules never apply to
     * them. Their snapshot is restored on unstaff, quit or reset.
     */
    private final Map<UUID, PlayerState> staff = new HashMap<>();
    /**
     * Oorspronkelijke wereldborder van de eventmap, zodat die na het event
     * hersteld kan worden.
     */
    private WorldBorder savedWorldBorder;
    /**
     * Center and size are copied on the first border change, because savedWorldBorder is the live
     * border object and would otherwise already show the new values.
     */
    private Location savedBorderCenter;
    private double savedBorderSize;
    /**
     * Hiders tagged by the seeker. checkWinner compares this set with all non-seeker participants,
     * and a retry takes one entry out again.
     */
    private final Set<UUID> found = new HashSet<>();
    /**
     * Server tick until which a retried hider cannot be tagged. onTag compares it with
     * Bukkit.getCurrentTick; a missing entry counts as tick 0.
     */
    private final Map<UUID, Integer> immuneUntilTick = new HashMap<>();
    /**
     * Verstoppers die na een herkansing opnieuw 5 minuten mogen verstoppen.
     * Zolang deze timer loopt mogen ze bewegen, daarna staan ze weer stil
     * zolang stilstaan aan staat.
     */
    private final Map<UUID, BukkitTask> retryHideTimers = new HashMap<>();
    /**
     * Five minutes in ticks at 20 ticks per second: 5 × 60 × 20 = 6000.
     */
    private static final long RETRY_HIDE_TICKS = 5L * 60L * 20L;
    /**
     * Per scoreboard de oorspronkelijke teams van de deelnemers, zodat de
     * verborgen naamlabels na het event hersteld kunnen worden.
     */
    private final Map<Scoreboard, Map<String, String>> previousTeams = new IdentityHashMap<>();
    /**
     * Tijdelijk team dat de naamlabels van deelnemers verbergt.
     */
    private static final String HIDE_TEAM = "pe_hide_names";
    /**
     * Only one countdown exists at a time, because beginBossCountdown cancels the previous task
     * and bar before it creates new ones.
     */
    private BukkitTask countdownTask;
    private BossBar countdownBar;
    /**
     * Deadline on the System.nanoTime clock, which is monotonic, so changes to the wall clock do
     * not stretch or shorten the countdown.
     */
    private long countdownEndNanos;
    /**
     * True only while the pre-start countdown runs. onMove freezes all participants during it, and
     * start refuses to begin a second countdown.
     */
    private boolean waitingToStart;
    /**
     * The player who ran start; they are added to each countdown bar besides the participants. It
     * is null when start came from the console.
     */
    private UUID countdownAdminViewer;
    /**
     * Seeker head start in seconds, fixed by startEvent for each start. A value of 0 releases the
     * seeker immediately, without a bar.
     */
    private int hideDelaySeconds = 30;
    /**
     * Bedrock block placed by prepareOneBlock, with the block data it replaced. resetEvent writes
     * that data back without physics and then clears both fields.
     */
    private Block platform;
    private BlockData previousPlatform;

    @Override
    public void onEnable() {
        // Writes the bundled default config only if no config file exists yet, so spawns saved by
        // setspawn in earlier runs are kept.
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared in the plugin descriptor, and
        // then no executor or completer is attached.
        PluginCommand command = getCommand("event");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    @Override
    public void onDisable() {
        // On shutdown, online participants and staff get their snapshots back, and the border,
        // platform and name tags are restored without the log line.
        resetEvent(false);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints its own usage text. Wrong input gets the
        // help or a specific message instead.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        if (!args[0].equalsIgnoreCase("admin")) {
            help(sender);
            return true;
        }
        // Only the admin branch is permission-checked here. help performs its own check before it
        // lists any admin commands.
        if (!sender.hasPermission("paperevents.admin")) {
            msg(sender, "Je hebt geen toestemming.");
            return true;
        }
        if (args.length < 2) {
            help(sender);
            return true;
        }
        // Lower-cased with Locale.ROOT, so subcommand matching does not depend on the server's
        // default locale. The same lower-case name is reused in the error log below.
        String sub = args[1].toLowerCase(Locale.ROOT);
        // Runtime errors and linkage errors in any subcommand are caught below. They are logged
        // with the subcommand name and reported to the sender instead of escaping to Bukkit.
        try {
            switch (sub) {
                case "oneblock", "hideandseek" -> {
                    if (args.length != 3) {
                        msg(sender, "Gebruik /event admin " + sub + " <wereld>");
                        return true;
                    }
                    // Only one event can be open at a time. stop must reset the current one before
                    // another map or mode is chosen.
                    if (mode != Mode.NONE) {
                        msg(sender, "Stop eerst het huidige event met /event admin stop.");
                        return true;
                    }
                    World world = loadExistingWorld(args[2]);
                    if (world == null) {
                        msg(sender, "Map niet gevonden. Gebruik eerst /event admin loadmap <wereld>.");
                        return true;
                    }
                    // OneBlock needs a normal-environment world and a free spot above spawn. If
                    // either check fails, the method returns with mode still NONE and no fields
                    // changed.
                    if (sub.equals("oneblock")) {
                        if (world.getEnvironment() != World.Environment.NORMAL) {
                            msg(sender, "Gebruik een Overworld/void-map voor OneBlock.");
                            return true;
                        }
                        if (!prepareOneBlock(world)) {
                            msg(sender, "Er is geen veilige plek voor het startblok.");
                            return true;
                        }
                        mode = Mode.ONEBLOCK;
                    } else mode = Mode.HIDEANDSEEK;
                    // Participants and staff need no clearing here, because they can only be
                    // filled while a mode is set and resetEvent empties both. The lines below
                    // reset only the per-round flags and timers.
                    map = world;
                    started = false;
                    waitingToStart = false;
                    seeking = false;
                    participantsFrozen = false;
                    seeker = null;
                    clearRetryHideTimers();
                    immuneUntilTick.clear();
                    broadcast("§eEen " + (mode == Mode.ONEBLOCK ? "OneBlock-bouw" : "verstoppertje")
                            + "-event is geopend op §f" + map.getName()
                            + "§e! De admin voegt spelers toe met §a/event admin addspeler <Naam>§e.");
                    if (mode == Mode.HIDEANDSEEK) {
                        msg(sender, "Stel eerst startplekken in met /event admin setspawn hider en /event admin setspawn seeker.");
                    }
                }
                case "loadmap" -> {
                    if (args.length != 3) {
                        msg(sender, "Gebruik /event admin loadmap <wereld>");
                        return true;
                    }
                    // Loads or finds the world without opening an event, so the map can be checked
                    // before using oneblock or hideandseek.
                    World world = loadExistingWorld(args[2]);
                    msg(sender, world == null
                            ? "Map niet gevonden. Zet eerst de wereldmap in je server-hoofdmap (met level.dat)."
                            : "Map geladen: " + world.getName());
                }
                case "addspeler" -> {
                    if (args.length != 3) {
                        msg(sender, "Gebruik /event admin addspeler <Naam>");
                        return true;
                    }
                    // getPlayerExact needs the full player name rather than a prefix, and returns
                    // null when nobody by that name is online.
                    Player player = Bukkit.getPlayerExact(args[2]);
                    if (player == null || !player.isOnline()) {
                        msg(sender, "Deze speler is niet online.");
                        return true;
                    }
                    if (mode == Mode.NONE || map == null) {
                        msg(sender, "Open eerst een event met /event admin oneblock <map> of /event admin hideandseek <map>.");
                        return true;
                    }
                    if (started) {
                        msg(sender, "Het event is al gestart. Voeg spelers toe voor de start.");
                        return true;
                    }
                    if (participants.containsKey(player.getUniqueId())) {
                        msg(sender, "Deze speler doet al mee.");
                        return true;
                    }
                    // join can still refuse, for example in hide-and-seek when no hider spawn is
                    // stored. Membership is therefore checked again before the admin is told the
                    // add worked.
                    join(player);
                    if (participants.containsKey(player.getUniqueId())) {
                        msg(sender, "Speler " + player.getName() + " toegevoegd aan het event.");
                    }
                }
                case "setspawn" -> {
                    if (!(sender instanceof Player player)) {
                        msg(sender, "Ga als speler in de map staan.");
                        return true;
                    }
                    if (mode != Mode.HIDEANDSEEK || map == null) {
                        msg(sender, "Maak eerst een verstoppertje-event aan.");
                        return true;
                    }
                    if (args.length != 3 || (!args[2].equalsIgnoreCase("hider") && !args[2].equalsIgnoreCase("seeker"))) {
                        msg(sender, "Gebruik /event admin setspawn <hider|seeker>");
                        return true;
                    }
                    if (!player.getWorld().equals(map)) {
                        msg(sender, "Ga eerst naar wereld " + map.getName() + ".");
                        return true;
                    }
                    // Stored under spawns.<world>.<role> and saved to disk at once, so each map
                    // keeps its own hider and seeker spots across events and restarts.
                    // configuredSpawn reads the same key.
                    getConfig().set("spawns." + map.getName() + "." + args[2].toLowerCase(Locale.ROOT), player.getLocation());
                    saveConfig();
                    msg(sender, "Startplek voor " + args[2] + " opgeslagen.");
                }
                case "seeker" -> {
                    if (mode != Mode.HIDEANDSEEK || started) {
                        msg(sender, "Wijs vóór de start een zoeker aan in verstoppertje.");
                        return true;
                    }
                    if (args.length != 3) {
                        msg(sender, "Gebruik /event admin seeker <speler>");
                        return true;
                    }
                    Player player = Bukkit.getPlayerExact(args[2]);
                    // The seeker must already be a participant, because startEvent and checkWinner
                    // both test that the seeker is in participants.
                    if (player == null || !participants.containsKey(player.getUniqueId())) {
                        msg(sender, "Voeg deze speler eerst toe met /event admin addspeler <Naam>.");
                        return true;
                    }
                    seeker = player.getUniqueId();
                    broadcast("§eDe zoeker is gekozen!");
                }
                // Both spellings run the same handler, which checks its own argument count.
                case "randomherkaning", "randomherkansing" -> randomHerkansing(sender, args);
                case "staff" -> {
                    if (args.length != 3) {
                        msg(sender, "Gebruik /event admin staff <Naam>");
                        return true;
                    }
                    if (mode == Mode.NONE || map == null) {
                        msg(sender, "Open eerst een event.");
                        return true;
                    }
                    Player player = Bukkit.getPlayerExact(args[2]);
                    if (player == null || !player.isOnline()) {
                        msg(sender, "Die speler is niet online.");
                        return true;
                    }
                    UUID uuid = player.getUniqueId();
                    if (participants.containsKey(uuid)) {
                        msg(sender, "Deze speler doet al mee; deelnemers kun je niet tegelijk staff maken.");
                        return true;
                    }
                    if (staff.containsKey(uuid)) {
                        msg(sender, "Deze speler is al staff. Gebruik /event admin unstaff <Naam> om dit uit te zetten.");
                        return true;
                    }
                    // The snapshot is taken before the switch to spectator, so unstaff, quit or
                    // reset can bring back the original game mode, position and inventory.
                    staff.put(uuid, new PlayerState(player));
                    player.setGameMode(GameMode.SPECTATOR);
                    player.teleport(map.getSpawnLocation());
                    msg(player, "§aJe bent event-staff! Je kunt vrij toekijken en staat niet stil.");
                    msg(sender, "§a" + player.getName() + " is nu event-staff.");
                }
                case "unstaff" -> {
                    if (args.length != 3) {
                        msg(sender, "Gebruik /event admin unstaff <Naam>");
                        return true;
                    }
                    Player player = Bukkit.getPlayerExact(args[2]);
                    // remove both tests staff membership and ends the role in one step. An offline
                    // name or a non-staff player leaves the map unchanged.
                    PlayerState state = player == null ? null : staff.remove(player.getUniqueId());
                    if (player == null || state == null) {
                        msg(sender, "Die online speler is geen event-staff.");
                        return true;
                    }
                    state.restore(player);
                    msg(sender, "§a" + player.getName() + " is geen event-staff meer.");
                }
                case "border" -> {
                    if (mode == Mode.NONE || map == null) {
                        msg(sender, "Open eerst een event en kies een map.");
                        return true;
                    }
                    if (args.length != 3) {
                        msg(sender, "Gebruik /event admin border <diameter|uit>");
                        return true;
                    }
                    if (args[2].equalsIgnoreCase("uit")) {
                        // savedWorldBorder is non-null exactly while an event border is in place,
                        // so it doubles as the on/off flag for the border.
                        if (savedWorldBorder == null) {
                            msg(sender, "De event-border staat al uit.");
                            return true;
                        }
                        restoreWorldBorder();
                        msg(sender, "§aDe oorspronkelijke wereldborder is hersteld.");
                        return true;
                    }
                    final double diameter;
                    try {
                        diameter = Double.parseDouble(args[2]);
                    } catch (NumberFormatException exception) {
                        msg(sender, "Gebruik /event admin border <diameter|uit>, bijvoorbeeld 200.");
                        return true;
                    }
                    // Double.parseDouble accepts NaN and Infinity, so isFinite rejects those
                    // before the 5 to 10000 block range check.
                    if (!Double.isFinite(diameter) || diameter < 5 || diameter > 10_000) {
                        msg(sender, "Kies een diameter tussen 5 en 10000 blokken.");
                        return true;
                    }
                    WorldBorder border = map.getWorldBorder();
                    // Only the first change records the original. For example, border 200 followed
                    // by border 100 and then uit still restores the border from before the event,
                    // not the 200 one.
                    if (savedWorldBorder == null) {
                        savedWorldBorder = border;
                        savedBorderCenter = border.getCenter().clone();
                        savedBorderSize = border.getSize();
                    }
                    // Centers on the admin when they stand in the event map; otherwise, including
                    // for the console, it uses the map's spawn location.
                    Location center = sender instanceof Player player && player.getWorld().equals(map)
                            ? player.getLocation()
                            : map.getSpawnLocation();
                    border.setCenter(center.getX(), center.getZ());
                    border.setSize(diameter);
                    msg(sender, "§aEvent-border ingesteld op " + (int) diameter
                            + " blokken rond X=" + center.getBlockX() + ", Z=" + center.getBlockZ() + ".");
                }
                case "stilstaan" -> {
                    if (args.length != 3 || (!args[2].equalsIgnoreCase("aan") && !args[2].equalsIgnoreCase("uit"))) {
                        msg(sender, "Gebruik /event admin stilstaan <aan|uit>");
                        return true;
                    }
                    if (mode == Mode.NONE) {
                        msg(sender, "Maak eerst een event aan.");
                        return true;
                    }
                    // Any argument other than aan means uit here, because the argument was already
                    // limited to aan or uit above.
                    participantsFrozen = args[2].equalsIgnoreCase("aan");
                    // Turning freeze off cancels pending retry hide timers; they only exempt
                    // players from a freeze, so they have no purpose without one.
                    if (!participantsFrozen) clearRetryHideTimers();
                    broadcast(participantsFrozen
                            ? mode == Mode.HIDEANDSEEK ? "§cAlle verstoppers staan stil; de zoeker mag blijven bewegen!" : "§cAlle eventdeelnemers moeten nu stilstaan!"
                            : "§aAlle eventdeelnemers mogen weer bewegen!");
                    msg(sender, participantsFrozen ? "Stilstaan staat AAN." : "Stilstaan staat UIT.");
                }
                case "start" -> startEvent(sender, args);
                case "give" -> giveBlocks(sender, args);
                case "stop" -> {
                    if (mode == Mode.NONE) {
                        msg(sender, "Er is geen event actief.");
                        return true;
                    }
                    broadcast("§cHet event is gestopt.");
                    // Broadcasts before the reset, while participants are still in the game, and
                    // then restores everyone and logs the shutdown.
                    resetEvent(true);
                }
                case "status" ->
                        msg(sender, "Spel: " + mode.name() + ", map: " + (map == null ? "-" : map.getName()) + ", gestart: " + started + ", deelnemers: " + participants.size() + ", staff: " + staff.size() + ", border: " + (savedWorldBorder == null ? "uit" : (int) map.getWorldBorder().getSize() + " blokken") + ", stilstaan: " + (participantsFrozen ? "aan" : "uit") + ", spelers met verstop-tijd: " + retryHideTimers.size() + ", aftelling: " + (countdownTask == null ? "geen" : formatDuration(remainingSeconds())));
                default -> help(sender);
            }
            return true;
        } catch (RuntimeException | LinkageError exception) {
            getLogger().log(Level.SEVERE, "Fout bij /event admin " + sub, exception);
            msg(sender, "§cFout bij '" + sub + "'. Bekijk de serverconsole (Demoserver-event) en stuur de foutmelding door.");
            return true;
        }
    }

    /**
     * Adds a player and moves them to the starting point: just above the platform center for
     * OneBlock, or the hider spawn for hide-and-seek. The inventory is cleared after the snapshot,
     * so the items exist only in PlayerState until restore.
     */
    private void join(Player player) {
        if (mode == Mode.NONE || map == null) {
            msg(player, "Er is nog geen event geopend.");
            return;
        }
        if (started) {
            msg(player, "Dit event is al begonnen.");
            return;
        }
        if (participants.containsKey(player.getUniqueId())) {
            msg(player, "Je doet al mee.");
            return;
        }
        // platform is non-null whenever mode is ONEBLOCK, because the oneblock command sets that
        // mode only after prepareOneBlock succeeds, and resetEvent clears the two together.
        Location location = mode == Mode.ONEBLOCK ? platform.getLocation().add(0.5, 1, 0.5) : configuredSpawn("hider");
        if (location == null) {
            msg(player, "De admin moet eerst /event admin setspawn hider gebruiken.");
            return;
        }
        participants.put(player.getUniqueId(), new PlayerState(player));
        player.getInventory().clear();
        player.setGameMode(GameMode.ADVENTURE);
        // Clears fall distance built up before the teleport, so it does not carry over to the
        // landing point.
        player.setFallDistance(0);
        player.teleport(location);
        msg(player, "De admin heeft je toegevoegd aan het event! Je inventaris wordt na het event hersteld.");
    }

    /**
     * Validates the event and arguments, fixes the hide delay, then either activates at once or
     * starts the yellow pre-start countdown, whose end calls activateEvent. args[2] is the delay
     * before the start and args[3], for hide-and-seek only, is the seeker head start. Example:
     * start 10m 1m gives a 600-second countdown followed by a 60-second hide phase.
     */
    private void startEvent(CommandSender sender, String[] args) {
        if (mode == Mode.NONE) {
            msg(sender, "Maak eerst een event aan.");
            return;
        }
        if (started || waitingToStart) {
            msg(sender, "Er loopt al een event of startaftelling.");
            return;
        }
        if (participants.isEmpty()) {
            msg(sender, "Er zijn nog geen deelnemers.");
            return;
        }
        if (args.length > 4) {
            msg(sender, "Gebruik /event admin start [10m] [1m]");
            return;
        }
        if (mode == Mode.HIDEANDSEEK) {
            if (configuredSpawn("hider") == null || configuredSpawn("seeker") == null) {
                msg(sender, "Stel eerst beide startplekken in met /event admin setspawn.");
                return;
            }
            if (seeker == null || !participants.containsKey(seeker)) {
                msg(sender, "Kies eerst een zoeker met /event admin seeker <speler>.");
                return;
            }
            // The seeker counts toward the size, so at least 2 means one seeker plus at least one
            // hider.
            if (participants.size() < 2) {
                msg(sender, "Er moet minstens één verstopper zijn.");
                return;
            }
        } else if (args.length == 4) {
            msg(sender, "Bij OneBlock is de tweede tijd niet nodig. Gebruik /event admin start 10m.");
            return;
        }
        final int eventDelay;
        // The config value is clamped to 5..600 seconds: hide-seconds 2 becomes 5, 900 becomes
        // 600, and a missing key gives 30. An explicit fourth argument replaces it without this
        // clamp and may be anything from 0 to 86400.
        int hideDelay = Math.max(5, Math.min(600, getConfig().getInt("hide-seconds", 30)));
        if (args.length >= 3) {
            eventDelay = parseDuration(args[2]);
            if (eventDelay < 0) {
                msg(sender, "Ongeldige tijd: gebruik bijvoorbeeld 30s, 1m of 10m (maximaal 24h).");
                return;
            }
        } else eventDelay = 0;
        if (args.length == 4) {
            hideDelay = parseDuration(args[3]);
            if (hideDelay < 0) {
                msg(sender, "Ongeldige zoektijd: gebruik bijvoorbeeld 30s of 1m (maximaal 24h).");
                return;
            }
        }
        hideDelaySeconds = hideDelay;
        // Remembered so that both this countdown and the later hide countdown also show to the
        // admin who started them.
        countdownAdminViewer = sender instanceof Player admin ? admin.getUniqueId() : null;
        if (eventDelay == 0) {
            activateEvent(sender);
            return;
        }
        waitingToStart = true;
        broadcast("§eHet event begint over §f" + formatDuration(eventDelay) + "§e!");
        // The callback clears waitingToStart first, so onMove stops freezing everyone. It then
        // re-checks mode and participants, because every participant may have quit during the
        // wait.
        beginBossCountdown(eventDelay, "§eEvent begint over §f", BarColor.YELLOW, () -> {
            waitingToStart = false;
            if (mode == Mode.NONE || participants.isEmpty()) return;
            activateEvent(sender);
        });
    }

    /**
     * OneBlock: switches participants to survival and puts them back on the platform.
     * Hide-and-seek: re-checks spawns and seeker, sends each participant to their role's spawn in
     * adventure mode, hides name tags and starts the red hide countdown that ends in
     * releaseSeeker.
     */
    private void activateEvent(CommandSender sender) {
        if (mode == Mode.NONE || started || participants.isEmpty()) return;
        if (mode == Mode.ONEBLOCK) {
            started = true;
            for (UUID id : participants.keySet()) {
                // Bukkit.getPlayer returns null for participants who are offline; they keep their
                // place but are not moved.
                Player participant = Bukkit.getPlayer(id);
                if (participant != null) {
                    participant.setGameMode(GameMode.SURVIVAL);
                    participant.teleport(platform.getLocation().add(0.5, 1, 0.5));
                }
            }
            broadcast("§aOneBlock gestart! De admin deelt blokken uit met §f/event admin give <blok> <aantal>§a.");
            return;
        }
        Location hiderSpawn = configuredSpawn("hider");
        Location seekerSpawn = configuredSpawn("seeker");
        if (hiderSpawn == null || seekerSpawn == null || seeker == null || !participants.containsKey(seeker)) {
            msg(sender, "Kan niet starten: controleer startplekken en zoeker.");
            return;
        }
        started = true;
        seeking = false;
        // Clears finds and immunity from an earlier round, so counts and protection start fresh.
        found.clear();
        immuneUntilTick.clear();
        for (UUID id : participants.keySet()) {
            Player participant = Bukkit.getPlayer(id);
            if (participant != null) {
                participant.setGameMode(GameMode.ADVENTURE);
                participant.teleport(id.equals(seeker) ? seekerSpawn : hiderSpawn);
            }
        }
        // Runs after the teleports and covers the main scoreboard plus each online player's own
        // scoreboard, so participants' labels are hidden for all current viewers.
        hideNameTagsForAllViewers();
        broadcast("§aVerstoppertje is begonnen! Verstoppers krijgen §e" + formatDuration(hideDelaySeconds) + "§a voorsprong.");
        msg(sender, "Gebruik /event admin randomherkaning voor één willekeurige gevonden speler.");
        if (hideDelaySeconds == 0) {
            releaseSeeker();
            return;
        }
        beginBossCountdown(hideDelaySeconds, "§cZoeker komt over §f", BarColor.RED, this::releaseSeeker);
    }

    /**
     * Does nothing unless a hide-and-seek round is still running. Once seeking is true, onMove
     * releases the seeker and onTag starts counting clicks.
     */
    private void releaseSeeker() {
        if (mode == Mode.HIDEANDSEEK && started) {
            seeking = true;
            broadcast("§cDe zoeker mag nu zoeken! Tik verstoppers aan met je rechtermuisknop.");
        }
    }

    /**
     * Returns seconds, or -1 for any invalid input. The regex allows one number without leading
     * zeros followed by a unit letter in either case. Example: 10m gives 10 × 60 = 600, 2H gives
     * 7200, 25h gives 90000, which is over 86400 so -1, and 05m fails the regex.
     */
    private static int parseDuration(String value) {
        if (!value.matches("(?i)(0|[1-9][0-9]*)(s|m|h)")) return -1;
        final long amount;
        try {
            // The regex already limits the text to digits, but a very long number can still exceed
            // a long, which parseLong rejects here.
            amount = Long.parseLong(value.substring(0, value.length() - 1));
        } catch (NumberFormatException exception) {
            return -1;
        }
        long multiplier = switch (Character.toLowerCase(value.charAt(value.length() - 1))) {
            case 's' -> 1;
            case 'm' -> 60;
            case 'h' -> 3600;
            default -> -1;
        };
        long total = amount * multiplier;
        // Totals above 86400 seconds (24 hours) are rejected, and so is any negative product.
        return total > 86400 || total < 0 ? -1 : (int) total;
    }

    /**
     * Example: 3725 gives 1:02:05, 90 gives 01:30 and 0 gives 00:00; hours are shown only when at
     * least one hour remains.
     */
    private static String formatDuration(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds % 3600 / 60;
        int seconds = totalSeconds % 60;
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    private int remainingSeconds() {
        // Rounds up to whole seconds by adding just under one second before dividing. So 1.2
        // seconds left shows as 2, and the value reaches 0 only once the deadline has passed.
        return (int) ((Math.max(0, countdownEndNanos - System.nanoTime()) + 999_999_999) / 1_000_000_000);
    }

    /**
     * Shows a boss bar to online participants and the admin viewer, then updates its title and
     * progress every tick from the nanoTime deadline. It runs onFinish once that deadline passes;
     * a duration of zero or less runs onFinish immediately instead.
     */
    private void beginBossCountdown(int durationSeconds, String prefix, BarColor color, Runnable onFinish) {
        cancelBossCountdown();
        if (durationSeconds <= 0) {
            onFinish.run();
            return;
        }
        // Multiplies in long arithmetic, since 86400 seconds is about 8.6 × 10^13 nanoseconds, far
        // beyond the int range.
        countdownEndNanos = System.nanoTime() + durationSeconds * 1_000_000_000L;
        countdownBar = Bukkit.createBossBar(prefix + formatDuration(durationSeconds), color, BarStyle.SOLID);
        countdownBar.setProgress(1);
        for (UUID id : participants.keySet()) {
            Player participant = Bukkit.getPlayer(id);
            if (participant != null && participant.isOnline()) countdownBar.addPlayer(participant);
        }
        Player admin = countdownAdminViewer == null ? null : Bukkit.getPlayer(countdownAdminViewer);
        if (admin != null && admin.isOnline()) countdownBar.addPlayer(admin);
        // Starts after one tick and repeats each tick. Progress is the remaining share: a
        // 30-second countdown with 15 seconds left shows 0.5.
        countdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            long remaining = Math.max(0, countdownEndNanos - System.nanoTime());
            double progress = Math.max(0, Math.min(1, remaining / (durationSeconds * 1_000_000_000.0)));
            countdownBar.setProgress(progress);
            countdownBar.setTitle(prefix + formatDuration(remainingSeconds()));
            if (remaining == 0) {
                // Cancelled before onFinish runs, because onFinish can start a new countdown
                // through activateEvent; cancelling afterwards would remove that new task and bar.
                cancelBossCountdown();
                onFinish.run();
            }
        }, 1, 1);
    }

    /**
     * Each part is only touched when present, so it can be called when no countdown runs.
     * removeAll hides the bar from every viewer before the field is cleared.
     */
    private void cancelBossCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (countdownBar != null) {
            countdownBar.removeAll();
            countdownBar = null;
        }
    }

    /**
     * Gives every online participant the requested number of a placeable block, before or after
     * the start. It then reports to the admin how many were online, offline or had full
     * inventories.
     */
    private void giveBlocks(CommandSender sender, String[] args) {
        if (mode == Mode.NONE || map == null) {
            msg(sender, "Open eerst een event met /event admin oneblock <map> of /event admin hideandseek <map>.");
            return;
        }
        if (args.length != 4) {
            msg(sender, "Gebruik /event admin give <blok> <aantal>");
            return;
        }
        Material material = Material.matchMaterial(args[2]);
        if (material == null || !material.isBlock() || material.isAir()) {
            msg(sender, "Onbekend blok: " + args[2] + ". Gebruik bijvoorbeeld dirt, stone of oak_planks.");
            return;
        }
        final int amount;
        try {
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException exception) {
            msg(sender, "Aantal moet een heel getal zijn.");
            return;
        }
        // 36 storage slots × 64 per stack = 2304, the most a player's main inventory can hold of a
        // 64-stack item.
        if (amount < 1 || amount > 36 * 64) {
            msg(sender, "Kies 1 t/m 2304 blokken.");
            return;
        }
        if (participants.isEmpty()) {
            msg(sender, "Nog geen deelnemers. Gebruik eerst /event admin addspeler <Naam>.");
            return;
        }
        int online = 0;
        int full = 0;
        int offline = 0;
        for (UUID id : participants.keySet()) {
            Player participant = Bukkit.getPlayer(id);
            if (participant == null || !participant.isOnline()) {
                offline++;
                continue;
            }
            online++;
            boolean overflow = false;
            // Example with dirt (max stack 64) and an amount of 150: stacks of 64, 64 and 22.
            // addItem returns what did not fit; a non-empty result stops further stacks for that
            // player and counts them as full.
            for (int remaining = amount; remaining > 0; ) {
                int stackAmount = Math.min(remaining, material.getMaxStackSize());
                // A max stack size below 1 would never lower remaining, so the whole command stops
                // here instead of looping.
                if (stackAmount < 1) {
                    msg(sender, "Dit blok kan niet worden uitgedeeld.");
                    return;
                }
                if (!participant.getInventory().addItem(new ItemStack(material, stackAmount)).isEmpty()) {
                    overflow = true;
                    full++;
                    msg(participant, "§eJe inventaris zit vol; niet alle blokken pasten erin.");
                    break;
                }
                remaining -= stackAmount;
            }
            if (!overflow) {
                msg(participant, "§aJe hebt " + amount + "x " + material.name().toLowerCase(Locale.ROOT) + " ontvangen van de event-admin.");
            }
        }
        // online includes players whose inventories filled up, so full is a subset of online
        // rather than a separate group.
        msg(sender, "§a" + amount + "x " + material.name().toLowerCase(Locale.ROOT)
                + " uitgedeeld aan " + online + " speler(s)."
                + (offline > 0 ? " Offline: " + offline + "." : "")
                + (full > 0 ? " Volle inventarissen: " + full + "." : ""));
    }

    /**
     * Picks a spot straight above the world spawn, at least y 100 and 18 above the highest block,
     * but no higher than 5 below the build limit. Example: highest block 90 gives max(100, 108) =
     * 108, which is under the cap for a build limit of 320. The spot and the two blocks above it
     * must be air so a player fits there.
     */
    private boolean prepareOneBlock(World world) {
        Location spawn = world.getSpawnLocation();
        int x = spawn.getBlockX();
        int z = spawn.getBlockZ();
        int y = Math.min(Math.max(100, world.getHighestBlockYAt(x, z) + 18), world.getMaxHeight() - 5);
        // If the cap pushes the height to within two blocks of the world floor, no platform is
        // placed and the open command fails.
        if (y <= world.getMinHeight() + 2) return false;
        Block block = world.getBlockAt(x, y, z);
        if (!block.getType().isAir() || !block.getRelative(0, 1, 0).getType().isAir() || !block.getRelative(0, 2, 0).getType().isAir())
            return false;
        platform = block;
        // The previous block data is cloned before bedrock replaces it, so resetEvent can restore
        // exactly what was there.
        previousPlatform = block.getBlockData().clone();
        block.setType(Material.BEDROCK);
        return true;
    }

    private World loadExistingWorld(String name) {
        // Only letters, digits, underscores and hyphens are accepted, so the name cannot contain
        // path separators or dots when used as a folder name.
        if (!name.matches("[A-Za-z0-9_-]+")) return null;
        World existing = Bukkit.getWorld(name);
        if (existing != null) return existing;
        File folder = new File(Bukkit.getWorldContainer(), name);
        // A world is created only from an existing folder with a level.dat, so a wrong name
        // returns null instead of generating a new world.
        if (!folder.isDirectory() || !new File(folder, "level.dat").isFile()) return null;
        try {
            // Load failures are logged as a warning and reported to the caller as null, just like
            // a missing map.
            return Bukkit.createWorld(new WorldCreator(name));
        } catch (Exception exception) {
            getLogger().warning("Laden van map " + name + " mislukt: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no map is open, no spot is stored for the role, or the stored location
     * belongs to another world.
     */
    private Location configuredSpawn(String role) {
        if (map == null) return null;
        Location location = getConfig().getLocation("spawns." + map.getName() + "." + role);
        return location != null && map.equals(location.getWorld()) ? location : null;
    }

    /**
     * Clears every per-player entry (immunity, retry timer, membership, found) and restores the
     * snapshot only if the player really was a participant.
     */
    private void leave(Player player) {
        immuneUntilTick.remove(player.getUniqueId());
        cancelRetryHideTimer(player.getUniqueId());
        PlayerState state = participants.remove(player.getUniqueId());
        found.remove(player.getUniqueId());
        if (state != null) state.restore(player);
    }

    /**
     * Stops timers and countdowns first, then restores online participants and staff from their
     * snapshots. Offline ones are removed without a restore. Border, platform, mode and flags are
     * reset last, so no listener sees a half-open event afterwards.
     */
    private void resetEvent(boolean logIt) {
        clearRetryHideTimers();
        restoreNameTags();
        cancelBossCountdown();
        waitingToStart = false;
        countdownAdminViewer = null;
        // Iterates over a copy of the keys, because leave removes entries from participants while
        // the loop runs.
        for (UUID id : new ArrayList<>(participants.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) leave(player);
        }
        participants.clear();
        for (Map.Entry<UUID, PlayerState> entry : new ArrayList<>(staff.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) entry.getValue().restore(player);
        }
        staff.clear();
        restoreWorldBorder();
        found.clear();
        immuneUntilTick.clear();
        // setBlockData with physics off puts the original block back without updating its
        // neighbours.
        if (platform != null && previousPlatform != null) platform.setBlockData(previousPlatform, false);
        platform = null;
        previousPlatform = null;
        mode = Mode.NONE;
        map = null;
        seeker = null;
        seeking = false;
        started = false;
        participantsFrozen = false;
        if (logIt) getLogger().info("Event netjes afgesloten; online spelers zijn hersteld.");
    }

    /**
     * Writes the recorded center and size back to the live border if one was saved, and always
     * clears the saved fields, so border on/off checks read as off afterwards.
     */
    private void restoreWorldBorder() {
        if (savedWorldBorder != null && savedBorderCenter != null) {
            savedWorldBorder.setCenter(savedBorderCenter.getX(), savedBorderCenter.getZ());
            savedWorldBorder.setSize(savedBorderSize);
        }
        savedWorldBorder = null;
        savedBorderCenter = null;
    }

    /**
     * Ends the round when the seeker is gone or no hider remains. When all hiders have been found
     * it only announces this and leaves retry or stop to the admin.
     */
    private void checkWinner() {
        if (mode != Mode.HIDEANDSEEK || !started) return;
        if (seeker == null || !participants.containsKey(seeker)) {
            broadcast("§eDe zoeker is weggegaan. Het event wordt gestopt.");
            resetEvent(true);
            return;
        }
        boolean remaining = participants.keySet().stream().anyMatch(id -> !id.equals(seeker));
        if (!remaining) {
            broadcast("§eGeen verstoppers meer. Event gestopt.");
            resetEvent(true);
        } else if (participants.keySet().stream().filter(id -> !id.equals(seeker)).allMatch(found::contains))
            broadcast("§6Alle verstoppers zijn gevonden! Admin: /event admin randomherkaning of /event admin stop.");
    }

    /**
     * Counts a right click by the seeker on an unfound hider within 3 blocks (squared distance 9)
     * as a find. The found player becomes a spectator, and checkWinner then decides whether the
     * round continues.
     */
    @EventHandler
    public void onTag(PlayerInteractEntityEvent event) {
        if (mode != Mode.HIDEANDSEEK || !started || !seeking) return;
        if (!(event.getRightClicked() instanceof Player hidden)) return;
        Player hunter = event.getPlayer();
        if (seeker == null || !hunter.getUniqueId().equals(seeker) || !participants.containsKey(hidden.getUniqueId())
                || hidden.getUniqueId().equals(seeker) || found.contains(hidden.getUniqueId())) return;
        if (!hunter.getWorld().equals(hidden.getWorld()) || hunter.getLocation().distanceSquared(hidden.getLocation()) > 9)
            return;
        UUID hiddenId = hidden.getUniqueId();
        // A hider is protected while a retry hide timer runs or the immunity tick is still in the
        // future. For example, immunity until tick 1160 blocks tags through tick 1159.
        if (retryHideTimers.containsKey(hiddenId) || immuneUntilTick.getOrDefault(hiddenId, 0) > Bukkit.getCurrentTick()) {
            msg(hunter, "Deze verstopper heeft nog bescherming na een herkansing.");
            return;
        }
        found.add(hiddenId);
        cancelRetryHideTimer(hiddenId);
        hidden.setGameMode(GameMode.SPECTATOR);
        broadcast("§e" + hidden.getName() + " §cis gevonden! (§f" + found.size() + "§c gevonden)");
        checkWinner();
    }

    /**
     * Two ticks after a join during a running hide-and-seek round, name hiding runs again. Boards
     * already listed in previousTeams are skipped, so only scoreboards not seen before get the
     * hide team.
     */
    @EventHandler
    public void onJoinServer(PlayerJoinEvent event) {
        if (mode == Mode.HIDEANDSEEK && started)
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (mode == Mode.HIDEANDSEEK && started && event.getPlayer().isOnline())
                    hideNameTagsForAllViewers();
            }, 2L);
    }

    /**
     * Picks one found, online, non-seeker participant at random, returns them to the hider spawn
     * in adventure mode and gives them tag immunity. If freeze is on, they also get five minutes
     * in which onMove lets them move.
     */
    private void randomHerkansing(CommandSender sender, String[] args) {
        if (args.length != 2) {
            msg(sender, "Gebruik /event admin randomherkaning");
            return;
        }
        if (mode != Mode.HIDEANDSEEK || !started) {
            msg(sender, "Start eerst een verstoppertje-event.");
            return;
        }
        Location spawn = configuredSpawn("hider");
        if (spawn == null) {
            msg(sender, "De startplek van verstoppers ontbreekt.");
            return;
        }
        List<Player> eligible = new ArrayList<>();
        // Only found players who are still online, still participants and not the seeker can be
        // picked; anyone else in found is skipped.
        for (UUID id : found) {
            Player participant = Bukkit.getPlayer(id);
            if (participant != null && participant.isOnline() && participants.containsKey(id) && !id.equals(seeker))
                eligible.add(participant);
        }
        if (eligible.isEmpty()) {
            msg(sender, "Er zijn geen gevonden spelers die een herkansing kunnen krijgen.");
            return;
        }
        Player retry = eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
        found.remove(retry.getUniqueId());
        retry.setGameMode(GameMode.ADVENTURE);
        retry.teleport(spawn);
        retry.setFallDistance(0);
        // Config immunity is clamped to 1..60 seconds, default 8, and converted at 20 ticks per
        // second. Example: 8 seconds from tick 1000 gives immunity until tick 1160.
        int protectSeconds = Math.max(1, Math.min(60, getConfig().getInt("hideandseek.retry-immunity-seconds", 8)));
        immuneUntilTick.put(retry.getUniqueId(), Bukkit.getCurrentTick() + protectSeconds * 20);
        broadcast("§aRandom herkansing! §e" + retry.getName() + " §amag opnieuw meedoen aan verstoppertje!");
        if (participantsFrozen) {
            UUID retryId = retry.getUniqueId();
            // Any earlier timer for this player is cancelled first, so each player has at most one
            // retry hide timer.
            cancelRetryHideTimer(retryId);
            BukkitTask task = Bukkit.getScheduler().runTaskLater(this, () -> {
                // The task removes its own map entry first, which ends the player's free movement
                // in onMove. The message is sent only if the round, freeze and player are still in
                // play.
                retryHideTimers.remove(retryId);
                if (mode == Mode.HIDEANDSEEK && started && participantsFrozen && participants.containsKey(retryId) && !found.contains(retryId)) {
                    Player online = Bukkit.getPlayer(retryId);
                    if (online != null && online.isOnline())
                        msg(online, "§cJe 5 minuten zijn voorbij! Je moet nu ook stilstaan.");
                    broadcast("§eDe verstop-tijd van " + retry.getName() + " §eis voorbij.");
                }
            }, RETRY_HIDE_TICKS);
            // The entry exists for the whole five minutes, and both onMove and onTag test it to
            // exempt the player from freezing and tagging.
            retryHideTimers.put(retryId, task);
            msg(retry, "§aJe mag 5 minuten bewegen om opnieuw te verstoppen. Daarna sta je ook stil zolang stilstaan aan staat.");
            msg(sender, "§a" + retry.getName() + " mag 5 minuten vrij bewegen tijdens stilstaan aan.");
        } else
            msg(retry, "§aJe mag opnieuw verstoppen! Je bent " + protectSeconds + " seconden beschermd tegen tikken.");
    }

    /**
     * Removes and cancels the player's timer if one exists; without a timer it changes nothing.
     */
    private void cancelRetryHideTimer(UUID playerId) {
        BukkitTask task = retryHideTimers.remove(playerId);
        if (task != null) task.cancel();
    }

    /**
     * Cancels every pending task before emptying the map, so no callback fires later for a cleared
     * entry.
     */
    private void clearRetryHideTimers() {
        for (BukkitTask task : retryHideTimers.values()) task.cancel();
        retryHideTimers.clear();
    }

    /**
     * The main scoreboard is handled explicitly, and each online player's board is added; players
     * who share the main board are skipped by hideNamesOnBoard.
     */
    private void hideNameTagsForAllViewers() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) return;
        hideNamesOnBoard(manager.getMainScoreboard());
        for (Player viewer : Bukkit.getOnlinePlayers()) hideNamesOnBoard(viewer.getScoreboard());
    }

    /**
     * Creates the hide team once per scoreboard with name tags set to never, moves every online
     * participant into it and remembers their former team for restoreNameTags.
     */
    private void hideNamesOnBoard(Scoreboard board) {
        if (board == null || previousTeams.containsKey(board)) return;
        // A team with this name that this plugin did not create is left alone, and the board is
        // not recorded, so restoreNameTags never unregisters it.
        if (board.getTeam(HIDE_TEAM) != null) {
            getLogger().warning("Scoreboardteam '" + HIDE_TEAM + "' bestaat al. Naamlabels op dit scoreboard niet aangepast.");
            return;
        }
        Team hideTeam = board.registerNewTeam(HIDE_TEAM);
        hideTeam.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        Map<String, String> previous = new HashMap<>();
        for (UUID id : participants.keySet()) {
            Player participant = Bukkit.getPlayer(id);
            if (participant == null) continue;
            String entry = participant.getName();
            Team old = board.getEntryTeam(entry);
            // Records null when the player had no team. Adding the entry to the hide team takes it
            // out of the old one, since a scoreboard entry belongs to at most one team.
            previous.put(entry, old == null ? null : old.getName());
            hideTeam.addEntry(entry);
        }
        previousTeams.put(board, previous);
    }

    /**
     * For each recorded board, moves names still in the hide team back to their former team if
     * that team still exists, then unregisters the hide team and forgets all boards.
     */
    private void restoreNameTags() {
        for (Map.Entry<Scoreboard, Map<String, String>> entry : previousTeams.entrySet()) {
            Scoreboard board = entry.getKey();
            Team hideTeam = board.getTeam(HIDE_TEAM);
            if (hideTeam == null) continue;
            for (Map.Entry<String, String> original : entry.getValue().entrySet()) {
                // Names removed from the hide team by other means since it was made are not moved
                // back.
                if (!hideTeam.hasEntry(original.getKey())) continue;
                hideTeam.removeEntry(original.getKey());
                if (original.getValue() != null) {
                    Team old = board.getTeam(original.getValue());
                    if (old != null) old.addEntry(original.getKey());
                }
            }
            hideTeam.unregister();
        }
        previousTeams.clear();
    }

    /**
     * Pins frozen players to their last position while letting them turn, and in OneBlock returns
     * anyone who drops more than 4 blocks below the platform.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!participants.containsKey(player.getUniqueId())) return;
        // Teleport events are subclasses of move events; skipping them lets the plugin's own
        // teleports go through even while players are frozen.
        if (event instanceof PlayerTeleportEvent) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        boolean waitingSeeker = mode == Mode.HIDEANDSEEK && started && !seeking && player.getUniqueId().equals(seeker);
        boolean retryHideActive = retryHideTimers.containsKey(player.getUniqueId()) && mode == Mode.HIDEANDSEEK && started && !found.contains(player.getUniqueId());
        // The freeze never applies to the hide-and-seek seeker or to a hider with an active retry
        // timer; the seeker is held only by waitingSeeker before seeking starts.
        boolean freezeForEveryone = participantsFrozen && !retryHideActive && !(mode == Mode.HIDEANDSEEK && player.getUniqueId().equals(seeker));
        if (waitingToStart || freezeForEveryone || waitingSeeker) {
            // Only a change of position or world is undone. The player is returned to the from
            // spot with the new yaw and pitch, so looking around still works.
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ() || !from.getWorld().equals(to.getWorld())) {
                Location lockedLocation = from.clone();
                lockedLocation.setYaw(to.getYaw());
                lockedLocation.setPitch(to.getPitch());
                event.setTo(lockedLocation);
            }
            return;
        }
        // Example: a platform at y 100 sends a participant back on top once they fall below y 96,
        // with fall distance reset.
        if (map != null && player.getWorld().equals(map) && mode == Mode.ONEBLOCK && platform != null && to.getY() < platform.getY() - 4) {
            player.teleport(platform.getLocation().add(0.5, 1, 0.5));
            player.setFallDistance(0);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (!participants.containsKey(event.getPlayer().getUniqueId())) return;
        // Participants cannot break blocks unless a OneBlock round has started, and can never
        // break the platform itself.
        if (mode != Mode.ONEBLOCK || !started || (platform != null && event.getBlock().equals(platform)))
            event.setCancelled(true);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        // Placing is allowed for participants only during a started OneBlock round.
        if (participants.containsKey(event.getPlayer().getUniqueId()) && (mode != Mode.ONEBLOCK || !started))
            event.setCancelled(true);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Participants take no damage from any cause, including falls and the seeker's hits.
        if (event.getEntity() instanceof Player player && participants.containsKey(player.getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Staff are restored on quit, so their own gear and position come back even though the
        // player is leaving.
        PlayerState state = staff.remove(event.getPlayer().getUniqueId());
        if (state != null) state.restore(event.getPlayer());
        if (participants.containsKey(event.getPlayer().getUniqueId())) {
            if (countdownBar != null) countdownBar.removePlayer(event.getPlayer());
            // The seeker check happens before leave, and seeker is cleared afterwards, so
            // checkWinner sees the seeker as gone and stops the round.
            boolean seekerLeft = event.getPlayer().getUniqueId().equals(seeker);
            leave(event.getPlayer());
            if (seekerLeft) seeker = null;
            checkWinner();
        }
    }

    /**
     * Sends to all online players with the event prefix; msg uses the same prefix for a single
     * receiver.
     */
    private void broadcast(String message) {
        Bukkit.broadcastMessage("§6[Demoserver-event] §r" + message);
    }

    private void msg(CommandSender sender, String message) {
        sender.sendMessage("§6[Demoserver-event] §r" + message);
    }

    /**
     * Players without the admin permission only learn that admins run events; everyone else gets
     * the full command list.
     */
    private void help(CommandSender sender) {
        if (!sender.hasPermission("paperevents.admin")) {
            msg(sender, "Alleen admins kunnen het event beheren. Vraag een admin om je toe te voegen.");
            return;
        }
        msg(sender, "§e/event admin addspeler <Naam> §7- voeg online speler toe");
        msg(sender, "§e/event admin oneblock <map> §7- open bouw-event");
        msg(sender, "§e/event admin hideandseek <map> §7- open verstoppertje");
        msg(sender, "§e/event admin loadmap <map> §7- laad bestaande wereld");
        msg(sender, "§e/event admin setspawn <hider|seeker> §7- sla locatie op");
        msg(sender, "§e/event admin seeker <speler> §7- kies zoeker");
        msg(sender, "§e/event admin randomherkaning §7- geef 1 gevonden speler een herkansing");
        msg(sender, "§e/event admin staff <Naam> §7- maak een toeschouwer/staff");
        msg(sender, "§e/event admin unstaff <Naam> §7- verwijder staffrol");
        msg(sender, "§e/event admin border <diameter|uit> §7- wereldborder van eventmap");
        msg(sender, "§e/event admin stilstaan <aan|uit> §7- zet alleen verstoppers stil bij verstoppertje");
        msg(sender, "§e/event admin start [10m] [1m] §7- bossbar: eerst start, dan zoeker");
        msg(sender, "§e/event admin give <blok> <aantal> §7- geeft eventdeelnemers blokken, ook voor de start");
        msg(sender, "§e/event admin status §7- status, §e/event admin stop §7- stop");
    }

    /**
     * Offers the first argument, admin subcommands or per-subcommand values, then keeps the
     * options that start with the last typed argument.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = List.of();
        if (args.length == 1)
            options = sender.hasPermission("paperevents.admin") ? List.of("help", "admin") : List.of("help");
        else if (args.length == 2 && args[0].equalsIgnoreCase("admin") && sender.hasPermission("paperevents.admin"))
            options = List.of("addspeler", "oneblock", "hideandseek", "loadmap", "setspawn", "seeker", "randomherkaning", "stilstaan", "staff", "unstaff", "border", "start", "give", "stop", "status");
        else if (args.length == 3 && args[0].equalsIgnoreCase("admin")) {
            String sub = args[1].toLowerCase(Locale.ROOT);
            if (sub.equals("stilstaan")) options = List.of("aan", "uit");
            else if (sub.equals("border")) options = List.of("uit", "50", "100", "200", "500", "1000");
            else if (sub.equals("staff")) options = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            else if (sub.equals("unstaff"))
                options = Bukkit.getOnlinePlayers().stream().filter(player -> staff.containsKey(player.getUniqueId())).map(Player::getName).toList();
            else if (sub.equals("setspawn")) options = List.of("hider", "seeker");
            else if (sub.equals("start")) options = List.of("30s", "1m", "5m", "10m");
            else if (sub.equals("seeker") || sub.equals("addspeler"))
                options = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            else if (sub.equals("oneblock") || sub.equals("hideandseek") || sub.equals("loadmap"))
                options = Bukkit.getWorlds().stream().map(World::getName).toList();
            else if (sub.equals("give")) options = List.of("stone", "oak_planks", "dirt", "glass", "cobblestone");
        } else if (args.length == 4 && args[1].equalsIgnoreCase("start") && mode == Mode.HIDEANDSEEK)
            options = List.of("30s", "1m", "2m", "5m");
        else if (args.length == 4 && args[1].equalsIgnoreCase("give"))
            options = List.of("1", "16", "32", "64");
        // Case-insensitive prefix filter on the last argument; an empty last argument keeps every
        // option.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Snapshot of a player's position, game mode, inventory parts, hunger and experience, taken
     * when they become a participant or staff member.
     */
    private static final class PlayerState {
        private final Location location;
        private final GameMode gameMode;
        private final ItemStack[] storage;
        private final ItemStack[] armor;
        private final ItemStack[] extra;
        private final int food;
        private final float saturation, exp;
        private final int level;

        PlayerState(Player player) {
            location = player.getLocation().clone();
            gameMode = player.getGameMode();
            // Items are cloned, so changes to the live inventory during the event cannot alter the
            // saved copy.
            storage = cloneItems(player.getInventory().getStorageContents());
            armor = cloneItems(player.getInventory().getArmorContents());
            extra = cloneItems(player.getInventory().getExtraContents());
            food = player.getFoodLevel();
            saturation = player.getSaturation();
            exp = player.getExp();
            level = player.getLevel();
        }

        /**
         * Clears the inventory before writing the saved parts back, then resets stats and fall
         * distance and teleports last to the saved spot. The arrays are cloned again, so a second
         * restore would still start from the original copy.
         */
        void restore(Player player) {
            player.getInventory().clear();
            player.getInventory().setStorageContents(cloneItems(storage));
            player.getInventory().setArmorContents(cloneItems(armor));
            player.getInventory().setExtraContents(cloneItems(extra));
            player.setGameMode(gameMode);
            player.setFoodLevel(food);
            player.setSaturation(saturation);
            player.setLevel(level);
            player.setExp(exp);
            player.setFallDistance(0);
            player.teleport(location);
        }

        private static ItemStack[] cloneItems(ItemStack[] source) {
            // Keeps empty slots as null and clones each stack, so the returned array shares no
            // ItemStack with the source.
            return Arrays.stream(source).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
        }
    }
}
