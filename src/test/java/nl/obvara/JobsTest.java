/*
 * Drives the event plugin through each admin job from start to finish. Every test feeds console
 * and player command lines to the running server through run. It then checks both the printed
 * lines and the Bukkit state those commands leave behind: game modes, locations, inventories,
 * scoreboard teams and the world border. Each test starts from the ServerTest setup, with an op
 * player and three others online and an unloaded map folder named eventmap. Most tests call the
 * oneBlock, hideAndSeek or seeking helpers first. Because run returns only what was printed during
 * that call, a contains check never matches output from an earlier step.
 */
package nl.obvara;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each job of ../shared/JOBS.md, in its order. */
class JobsTest extends ServerTest {
    /**
     * Stopping the server disables the plugin, which must undo a started hide-and-seek game. The
     * hider goes back to the main world spawn and the staff member back to survival. The border
     * returns to the size it had before border 50, and the hider rejoins its earlier team. The
     * plugin's name-hiding team is removed.
     */
    @Test
    void enableWritesConfigAndDisableRestoresEverything() throws Exception {
        // This runs before any command, so the default config with a 30-second hide time is
        // written while the plugin enables.
        assertTrue(Files.readString(new File(folder, "plugins/PaperEvents/config.yml").toPath()).contains("hide-seconds: 30"));
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // The player gets a team of its own first, so the test can tell that disabling puts the
        // player back on it rather than on no team.
        Team red = board.registerNewTeam("rood");
        red.addEntry("Cas");
        hideAndSeek();
        run("/event admin staff Anna", "/event admin border 50", "/event admin start 0s 0s");
        // Starting moved the hider onto the plugin's name-hiding team, taking it off its earlier
        // one.
        assertEquals("pe_hide_names", board.getEntryTeam("Cas").getName());
        server.stop();
        assertAt(player("Cas"), "world", 0.5, 65, 0.5);
        assertEquals(GameMode.SURVIVAL, player("Anna").getGameMode());
        // 59,999,968 is the size the border had before the event;
        // borderCentresOnTheAdminAndTurnsOff sees the same value after border uit.
        assertEquals(59_999_968, Bukkit.getWorld("eventmap").getWorldBorder().getSize());
        assertSame(red, board.getEntryTeam("Cas"));
        assertNull(board.getTeam("pe_hide_names"));
    }

    /**
     * The console gets the help text for a bare /event and for an unknown subcommand. A player who
     * is not op is told only admins may manage the event, and is refused admin commands.
     */
    @Test
    void helpAndPermission() {
        assertTrue(run("/event").contains("[console] [Demoserver-event] /event admin addspeler <Naam> - voeg online speler toe"));
        assertTrue(run("/event foo").contains("/event admin status - status, /event admin stop - stop"));
        assertTrue(run("Bram /event help").contains("[to Bram] [Demoserver-event] Alleen admins kunnen het event beheren."));
        assertTrue(run("Bram /event admin oneblock eventmap").contains("[to Bram] [Demoserver-event] Je hebt geen toestemming."));
        // The refused oneblock left no side effect: the map was not loaded.
        assertNull(Bukkit.getWorld("eventmap"));
    }

    /**
     * A folder is refused as a map when it lacks level.dat (leeg), and also when it has one but
     * its name holds a dot (event.map), so the name is checked as well as the file.
     */
    @Test
    void loadMap() throws Exception {
        new File(folder, "leeg").mkdir();
        new File(folder, "event.map").mkdir();
        new File(folder, "event.map/level.dat").createNewFile();
        assertTrue(run("/event admin loadmap leeg").contains("Map niet gevonden."));
        assertTrue(run("/event admin loadmap event.map").contains("Map niet gevonden."));
        // There are still two worlds, so neither refusal loaded anything.
        assertEquals(2, Bukkit.getWorlds().size());
        assertTrue(run("/event admin loadmap eventmap").contains("Map geladen: eventmap"));
        assertNotNull(Bukkit.getWorld("eventmap"));
    }

    /**
     * OneBlock refuses a nether world and refuses when no safe start spot is found; otherwise it
     * opens with a bedrock start block. While one event is active, no other can be opened until
     * stop.
     */
    @Test
    void oneBlockOpensOnAPlatform() {
        assertTrue(run("/event admin oneblock world_nether").contains("Gebruik een Overworld/void-map voor OneBlock."));
        run("/event admin loadmap eventmap");
        World map = Bukkit.getWorld("eventmap");
        // One non-air block at height 317 over the origin is enough for the plugin to find no safe
        // spot; setting it back to air lets the same command succeed.
        map.setType(0, 317, 0, Material.GLASS);
        assertTrue(run("/event admin oneblock eventmap").contains("Er is geen veilige plek voor het startblok."));
        map.setType(0, 317, 0, Material.AIR);
        assertTrue(run("/event admin oneblock eventmap").contains("[broadcast] [Demoserver-event] Een OneBlock-bouw-event is geopend op eventmap!"));
        // The start block sits at (0, 100, 0); listed players stand on top of it at y 101, as
        // addPlayer shows.
        assertEquals(Material.BEDROCK, map.getType(0, 100, 0));
        assertTrue(run("/event admin oneblock eventmap").contains("Stop eerst het huidige event"));
        run("/event admin stop");
        // Stop cleared the active event, so the same map opens again.
        assertTrue(run("/event admin oneblock eventmap").contains("is geopend op eventmap"));
    }

    /**
     * Opening broadcasts to everyone, while the hint to set spawns goes only to the console that
     * ran it, because eventmap has no stored spawn yet.
     */
    @Test
    void hideAndSeekOpensAndAsksForSpawns() {
        String out = run("/event admin hideandseek eventmap");
        assertTrue(out.contains("[broadcast] [Demoserver-event] Een verstoppertje-event is geopend op eventmap!"));
        assertTrue(out.contains("[console] [Demoserver-event] Stel eerst startplekken in met /event admin setspawn hider"));
        assertTrue(run("/event admin status").contains("Spel: HIDEANDSEEK, map: eventmap"));
    }

    /**
     * setspawn needs a player standing in the event map and accepts the role name in any case. It
     * stores the spawn in config.yml under spawns, then the map name, then the lower-case role,
     * with the world and the coordinates as doubles.
     */
    @Test
    void setSpawnWritesTheConfigFile() throws Exception {
        run("/event admin hideandseek eventmap");
        // The console has no location, so it is told to stand in the map as a player.
        assertTrue(run("/event admin setspawn hider").contains("Ga als speler in de map staan."));
        assertTrue(run("Anna /event admin setspawn hider").contains("Ga eerst naar wereld eventmap."));
        assertTrue(run("tp Anna eventmap 10 65 12", "Anna /event admin setspawn HIDER").contains("Startplek voor HIDER opgeslagen."));
        String config = Files.readString(new File(folder, "plugins/PaperEvents/config.yml").toPath());
        // The whole file is the failure message, so a mismatch in the YAML layout shows what was
        // written.
        assertTrue(config.contains("spawns:\n  eventmap:\n    hider:\n      world: eventmap\n      x: 10.0\n      y: 65.0\n      z: 12.0"), config);
    }

    /**
     * addspeler needs an open event that has not started, an online player and one not yet listed.
     * In OneBlock it puts the player in adventure mode on the start block with an emptied
     * inventory. In hide-and-seek it refuses while no hider spawn exists.
     */
    @Test
    void addPlayer() {
        // The player gets five dirt before the event, so the empty first slot proves adding clears
        // the inventory; stopRestoresPlayersAndTheMap shows the dirt coming back.
        run("item Bram DIRT 5");
        assertTrue(run("/event admin addspeler Bram").contains("Open eerst een event"));
        oneBlock();
        Player bram = player("Bram");
        assertEquals(GameMode.ADVENTURE, bram.getGameMode());
        assertAt(bram, "eventmap", 0.5, 101, 0.5);
        assertNull(bram.getInventory().getStorageContents()[0]);
        assertTrue(run("/event admin addspeler Bram").contains("Deze speler doet al mee."));
        // That name never joined, so no online player has it.
        assertTrue(run("/event admin addspeler Zed").contains("Deze speler is niet online."));
        run("/event admin start");
        assertTrue(run("/event admin addspeler Dirk").contains("Het event is al gestart."));
        run("/event admin stop", "/event admin hideandseek eventmap");
        String out = run("/event admin addspeler Dirk");
        // Without a hider spawn, the player is sent the hint directly and is not added.
        assertTrue(out.contains("[to Dirk] [Demoserver-event] De admin moet eerst /event admin setspawn hider gebruiken."));
        assertFalse(out.contains("toegevoegd"));
    }

    /**
     * The seeker step of hideAndSeek broadcasts the choice. Only listed players can be chosen, and
     * not once the game has started.
     */
    @Test
    void seekerIsChosenAmongParticipants() {
        assertTrue(hideAndSeek().contains("[broadcast] [Demoserver-event] De zoeker is gekozen!"));
        assertTrue(run("/event admin seeker Anna").contains("Voeg deze speler eerst toe"));
        // With no countdown and no head start, both roles go at once to their spawns: the seeker
        // at (-10, 65, -10) and a hider at (10, 65, 10).
        run("/event admin start 0s 0s");
        assertAt(player("Bram"), "eventmap", -10, 65, -10);
        assertAt(player("Cas"), "eventmap", 10, 65, 10);
        assertTrue(run("/event admin seeker Cas").contains("Wijs vóór de start een zoeker aan"));
    }

    /**
     * A start without times hides name tags and holds the seeker at its spawn during the head
     * start. The hider sees the time left on a boss bar.
     */
    @Test
    void startHidesNameTagsWithTheConfiguredHeadStart() throws Exception {
        // With hide-seconds set to 2 in the file, a start without times still announces a head
        // start of 00:05.
        Files.writeString(new File(folder, "plugins/PaperEvents/config.yml").toPath(), "hide-seconds: 2\n");
        hideAndSeek();
        assertTrue(run("/event admin start").contains("Verstoppertje is begonnen! Verstoppers krijgen 00:05 voorsprong."));
        // look prints the hider's state on one line: at the hider spawn, in adventure mode, with
        // an empty inventory and full food, on the name-hiding team, with a boss bar counting down
        // to the seeker.
        assertTrue(run("look Cas").contains("[look] Cas eventmap 10.0 65.0 10.0 ADVENTURE items [] food 20 saturation 5.0 level 0 exp 0.0 team pe_hide_names bars [Zoeker komt over 00:05]"));
        assertAt(player("Bram"), "eventmap", -10, 65, -10);
        Team hide = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("pe_hide_names");
        // The team hides the tags because its name tag option is set to never.
        assertEquals(Team.OptionStatus.NEVER, hide.getOption(Team.Option.NAME_TAG_VISIBILITY));
    }

    /**
     * Clicking a hider within reach tags it: the hider turns spectator and a broadcast counts
     * those found. Tagging the last hider ends the round with a broadcast.
     */
    @Test
    void seekerTagsHiders() {
        seeking();
        // Two blocks from a hider at (10, 65, 10) is within reach; RulesTest shows 3.1 is not.
        String out = run("tp Bram eventmap 10 65 12", "click Bram Cas");
        assertEquals(GameMode.SPECTATOR, player("Cas").getGameMode());
        assertTrue(out.contains("[broadcast] [Demoserver-event] Cas is gevonden! (1 gevonden)"));
        // The other hider also waits at the hider spawn, so the seeker reaches it from the same
        // spot.
        assertTrue(run("click Bram Dirk").contains("[broadcast] [Demoserver-event] Alle verstoppers zijn gevonden!"));
    }

    /**
     * randomherkansing picks a found player and puts them back in adventure mode at the hider
     * spawn, protected from tagging for 8 seconds.
     */
    @Test
    void randomRetryBringsAFoundHiderBack() {
        seeking();
        // The found hider is moved away first, so the check at (10, 65, 10) proves the retry
        // teleports them back.
        run("tp Bram eventmap 10 65 12", "click Bram Cas", "tp Cas eventmap 30 65 30");
        String out = run("/event admin randomherkansing");
        assertTrue(out.contains("[broadcast] [Demoserver-event] Random herkansing! Cas mag opnieuw meedoen aan verstoppertje!"));
        assertTrue(out.contains("[to Cas] [Demoserver-event] Je mag opnieuw verstoppen! Je bent 8 seconden beschermd tegen tikken."));
        assertEquals(GameMode.ADVENTURE, player("Cas").getGameMode());
        assertAt(player("Cas"), "eventmap", 10, 65, 10);
        // The spelling randomherkaning reaches the same command, as RulesTest also relies on. With
        // the only found hider back in play, there is no one to pick.
        assertTrue(run("/event admin randomherkaning").contains("Er zijn geen gevonden spelers"));
    }

    /**
     * stilstaan aan freezes only listed players: a participant's move is undone while others move
     * freely, and stilstaan uit frees everyone.
     */
    @Test
    void stilstaanHoldsParticipants() {
        oneBlock();
        assertTrue(run("/event admin stilstaan aan").contains("[broadcast] [Demoserver-event] Alle eventdeelnemers moeten nu stilstaan!"));
        // The move is undone, so the player stays on the start block.
        assertTrue(run("move Bram 3 101 3").contains("[move] Bram eventmap 0.5 101.0 0.5"));
        assertTrue(run("move Anna 3 65 3").contains("[move] Anna world 3.0 65.0 3.0"));
        run("/event admin stilstaan uit");
        assertTrue(run("move Bram 3 101 3").contains("[move] Bram eventmap 3.0 101.0 3.0"));
    }

    /**
     * give hands each listed player the amount in stacks of at most the item's stack size: 100
     * dirt become 64 in the first slot and 36 in the second.
     */
    @Test
    void giveHandsOutStacks() {
        oneBlock();
        String out = run("/event admin give dirt 100");
        assertTrue(out.contains("[to Bram] [Demoserver-event] Je hebt 100x dirt ontvangen van de event-admin."));
        assertTrue(out.contains("[console] [Demoserver-event] 100x dirt uitgedeeld aan 2 speler(s)."));
        ItemStack[] items = player("Cas").getInventory().getStorageContents();
        assertEquals(Material.DIRT, items[0].getType());
        assertEquals(64, items[0].getAmount());
        assertEquals(36, items[1].getAmount());
    }

    /**
     * Listed players cannot become staff. Becoming staff turns a player to spectator in the event
     * map; unstaff brings back the game mode, place and inventory they had.
     */
    @Test
    void staffWatchAndGetTheirStateBack() {
        run("item Anna STONE 3");
        oneBlock();
        assertTrue(run("/event admin staff Bram").contains("deelnemers kun je niet tegelijk staff maken"));
        Player anna = player("Anna");
        assertTrue(run("/event admin staff Anna").contains("[to Anna] [Demoserver-event] Je bent event-staff!"));
        assertEquals(GameMode.SPECTATOR, anna.getGameMode());
        assertAt(anna, "eventmap", 0.5, 65, 0.5);
        assertTrue(run("/event admin staff Anna").contains("Deze speler is al staff."));
        run("/event admin unstaff Anna");
        assertEquals(GameMode.SURVIVAL, anna.getGameMode());
        assertAt(anna, "world", 0.5, 65, 0.5);
        // The three stone given before staff are back, so staff keeps the inventory and unstaff
        // returns it.
        assertEquals(3, anna.getInventory().getStorageContents()[0].getAmount());
        assertTrue(run("/event admin unstaff Anna").contains("Die online speler is geen event-staff."));
    }

    /**
     * A player's border command centres the border on that player's x and z. The console has no
     * location and gets (0.5, 0.5). Border uit restores the map's original centre and size.
     */
    @Test
    void borderCentresOnTheAdminAndTurnsOff() {
        oneBlock();
        WorldBorder border = Bukkit.getWorld("eventmap").getWorldBorder();
        run("tp Anna eventmap 20 65 30", "Anna /event admin border 100");
        // Comparing one string checks centre and size at once and shows all three values on
        // failure.
        assertEquals("20.0 30.0 100.0", border.getCenter().getX() + " " + border.getCenter().getZ() + " " + border.getSize());
        run("/event admin border 50");
        assertEquals("0.5 0.5 50.0", border.getCenter().getX() + " " + border.getCenter().getZ() + " " + border.getSize());
        assertTrue(run("/event admin border uit").contains("De oorspronkelijke wereldborder is hersteld."));
        assertEquals("0.0 0.0 5.9999968E7", border.getCenter().getX() + " " + border.getCenter().getZ() + " " + border.getSize());
    }

    @Test
    void statusReportsTheEvent() {
        oneBlock();
        run("/event admin border 50", "/event admin stilstaan aan", "/event admin staff Anna");
        // deelnemers 2 counts the two listed players and staff 1 counts the op, so staff are not
        // counted as participants.
        assertTrue(run("/event admin status").contains("Spel: ONEBLOCK, map: eventmap, gestart: false, deelnemers: 2, staff: 1, border: 50 blokken, stilstaan: aan, spelers met verstop-tijd: 0, aftelling: geen"));
        run("/event admin start 2m");
        // After start 2m, the countdown shows as 02:00.
        assertTrue(run("/event admin status").contains("aftelling: 02:00"));
    }

    /**
     * stop puts each listed player back to the state they had when added: place, game mode,
     * inventory, food, saturation, level and experience. It also clears the start block and the
     * event border.
     */
    @Test
    void stopRestoresPlayersAndTheMap() {
        Player bram = player("Bram");
        // This state, set before the event, is what stop must bring back; adventure is chosen so
        // that a return to survival would fail.
        bram.setGameMode(GameMode.ADVENTURE);
        bram.setFoodLevel(7);
        bram.setSaturation(2);
        bram.setLevel(3);
        bram.setExp(0.5f);
        run("item Bram DIRT 5");
        oneBlock();
        run("/event admin border 50", "/event admin start", "/event admin give stone 10");
        // These values change after start, so passing means stop did not keep the current ones.
        bram.setFoodLevel(1);
        bram.setSaturation(0);
        bram.setLevel(0);
        bram.setExp(0);
        assertTrue(run("/event admin stop").contains("[broadcast] [Demoserver-event] Het event is gestopt."));
        // Only the 5 dirt remain: the 10 stone handed out during the event are gone.
        assertTrue(run("look Bram").contains("[look] Bram world 0.5 65.0 0.5 ADVENTURE items [0:DIRTx5] food 7 saturation 2.0 level 3 exp 0.5"));
        World map = Bukkit.getWorld("eventmap");
        assertEquals(Material.AIR, map.getType(0, 100, 0));
        assertEquals(59_999_968, map.getWorldBorder().getSize());
        assertTrue(run("/event admin stop").contains("Er is geen event actief."));
    }

    /**
     * Completion lists the options that start with the typed text. The op gets admin subcommands,
     * other players get only help, give offers block names regardless of case and loadmap offers
     * world names.
     */
    @Test
    void tabCompletionFiltersByPrefix() {
        assertTrue(run("tab Anna /event admin s").contains("[tab] [setspawn, seeker, stilstaan, staff, start, stop, status]"));
        assertTrue(run("tab Bram /event ").contains("[tab] [help]"));
        assertTrue(run("tab Bram /event admin s").contains("[tab] []"));
        // The typed O matches oak_planks, so the prefix is compared without case and names come
        // back in lower case.
        assertTrue(run("tab Anna /event admin give O").contains("[tab] [oak_planks]"));
        assertTrue(run("tab Anna /event admin loadmap w").contains("[tab] [world, world_nether]"));
    }

    /**
     * Listed OneBlock players cannot break or place before start. Start puts them in survival and
     * lets them build anywhere but the start block. It brings them back on top of that block when
     * they fall and cancels damage to them only.
     */
    @Test
    void rulesWhileListedInOneBlock() {
        oneBlock();
        assertTrue(run("break Bram 5 64 5").contains("[break] Bram cancelled"));
        assertTrue(run("place Bram 5 65 5 dirt").contains("[place] Bram cancelled"));
        run("/event admin start");
        assertEquals(GameMode.SURVIVAL, player("Bram").getGameMode());
        assertTrue(run("break Bram 0 100 0").contains("[break] Bram cancelled"));
        assertTrue(run("break Bram 5 64 5").contains("[break] Bram done"));
        assertTrue(run("place Bram 5 65 5 dirt").contains("[place] Bram done"));
        assertTrue(run("move Bram 0.5 96 0.5").contains("[move] Bram eventmap 0.5 96.0 0.5"));
        // y 96 is kept and y 95 is not, so falling to 95 or below returns the player to (0.5, 101,
        // 0.5).
        assertTrue(run("move Bram 0.5 95 0.5").contains("[move] Bram eventmap 0.5 101.0 0.5"));
        assertTrue(run("hurt Bram").contains("[hurt] Bram cancelled"));
        assertTrue(run("hurt Anna").contains("[hurt] Anna damaged"));
    }

    /**
     * Quitting restores the player and removes them from the event; the event stops when the last
     * hider or the seeker quits.
     */
    @Test
    void quittingRestoresAndCanEndTheEvent() {
        hideAndSeek();
        run("/event admin staff Anna", "/event admin start 0s 0s");
        Player anna = player("Anna");
        Player dirk = player("Dirk");
        run("quit Anna", "quit Dirk");
        assertEquals(GameMode.SURVIVAL, anna.getGameMode());
        assertAt(dirk, "world", 0.5, 65, 0.5);
        // The two left are the seeker and one hider; the staff member who quit no longer counts.
        assertTrue(run("/event admin status").contains("deelnemers: 2, staff: 0"));
        assertTrue(run("quit Cas").contains("[broadcast] [Demoserver-event] Geen verstoppers meer. Event gestopt."));
        // The players who quit come back, the op again as op, so seeking can set up a fresh game.
        run("join Anna op", "join Cas", "join Dirk");
        seeking();
        assertTrue(run("quit Bram").contains("[broadcast] [Demoserver-event] De zoeker is weggegaan. Het event wordt gestopt."));
        assertTrue(run("/event admin status").contains("Spel: NONE"));
    }

    /**
     * A player who joins mid-game gets the name-hiding team on their own scoreboard after a delay.
     */
    @Test
    void joiningDuringHideAndSeekHidesNameTagsOnTheNewcomersBoard() {
        seeking();
        run("join Eva");
        // The board is set after the join, so the plugin must use whatever board the player holds
        // when its delayed step runs.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        player("Eva").setScoreboard(board);
        run("wait 1");
        // After one wait the team is not there yet; after the second it is, and it lists the
        // hider.
        assertNull(board.getTeam("pe_hide_names"));
        run("wait 1");
        assertTrue(board.getTeam("pe_hide_names").hasEntry("Cas"));
    }
}
