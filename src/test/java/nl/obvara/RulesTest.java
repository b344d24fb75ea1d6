/*
 * Checks the refusals and limits behind the admin jobs. These cover how start and border parse
 * their values, which items and amounts give accepts and the order of start's checks. They also
 * cover the timing of the countdown, head start, tag reach, retry protection and freezing. Time
 * moves with wait lines counted in ticks, so 160 make the 8 seconds of retry protection.
 */
package nl.obvara;

import java.util.List;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends ServerTest {
    /**
     * A time must be at most 24h, written without a leading zero (1m is accepted in startRefusals,
     * 01m is not), with a known unit and small enough not to overflow. The second time is checked
     * on its own, and 24h shows as 24:00:00.
     */
    @Test
    void startTimes() {
        hideAndSeek();
        // The bad value is the failure message, so a failure names the value that got through.
        for (String bad : List.of("25h", "01m", "10x", "99999999999999999999s"))
            assertTrue(run("/event admin start " + bad).contains("Ongeldige tijd"), bad);
        assertTrue(run("/event admin start 0s 25h").contains("Ongeldige zoektijd"));
        String out = run("/event admin start 24h 10m");
        assertTrue(out.contains("[broadcast] [Demoserver-event] Het event begint over 24:00:00!"), out);
    }

    /**
     * The border needs an open event and a size from 5 up to below 10001; NaN and words are
     * refused, and uit is refused while no event border is on.
     */
    @Test
    void borderBounds() {
        assertTrue(run("/event admin border 50").contains("Open eerst een event"));
        oneBlock();
        assertTrue(run("/event admin border uit").contains("De event-border staat al uit."));
        for (String bad : List.of("4", "10001", "NaN", "groot"))
            assertFalse(run("/event admin border " + bad).contains("ingesteld"), bad);
        assertTrue(run("/event admin border 5").contains("Event-border ingesteld op 5 blokken"));
    }

    /**
     * give refuses unknown names, non-blocks such as stick, and air, all with the same message.
     * The amount must lie from 1 to 2304, which is 36 storage slots of 64.
     */
    @Test
    void giveRefusalsAndAFullInventory() {
        oneBlock();
        for (String bad : List.of("foo", "stick", "air"))
            assertTrue(run("/event admin give " + bad + " 1").contains("Onbekend blok: " + bad), bad);
        assertTrue(run("/event admin give dirt 0").contains("Kies 1 t/m 2304 blokken."));
        assertTrue(run("/event admin give dirt 2305").contains("Kies 1 t/m 2304 blokken."));
        // 36 swords that do not stack fill every storage slot, so this player takes nothing in and
        // counts as a full inventory.
        run("item Cas DIAMOND_SWORD 36");
        String out = run("/event admin give dirt 2304");
        assertTrue(out.contains("[to Cas] [Demoserver-event] Je inventaris zit vol; niet alle blokken pasten erin."));
        assertTrue(out.contains("2304x dirt uitgedeeld aan 2 speler(s). Volle inventarissen: 1."));
        // The other player takes all 2304: 36 full stacks, up to the last slot.
        assertEquals(64, player("Bram").getInventory().getStorageContents()[35].getAmount());
    }

    /**
     * start refuses, in turn, when no one is listed, when a spawn is missing, when no seeker is
     * chosen and when no hider remains. OneBlock takes only one time, and start cannot run twice.
     */
    @Test
    void startRefusals() {
        run("/event admin hideandseek eventmap");
        assertTrue(run("/event admin start").contains("Er zijn nog geen deelnemers."));
        run("tp Anna eventmap 10 65 10", "Anna /event admin setspawn hider", "/event admin addspeler Bram", "/event admin addspeler Cas");
        assertTrue(run("/event admin start").contains("Stel eerst beide startplekken in"));
        run("Anna /event admin setspawn seeker");
        assertTrue(run("/event admin start").contains("Kies eerst een zoeker"));
        // Quitting removes the only other listed player, leaving the seeker alone.
        run("/event admin seeker Bram", "quit Cas");
        assertTrue(run("/event admin start").contains("Er moet minstens één verstopper zijn."));
        run("/event admin stop", "join Cas");
        oneBlock();
        assertTrue(run("/event admin start 1m 1m").contains("Bij OneBlock is de tweede tijd niet nodig."));
        run("/event admin start");
        assertTrue(run("/event admin start").contains("Er loopt al een event of startaftelling."));
    }

    /**
     * During the countdown everyone listed is held in place, the seeker included. After it, the
     * seeker is held at its spawn for the head start while hiders move freely.
     */
    @Test
    void countdownHoldsEveryoneThenTheSeekerWaitsOutTheHeadStart() throws InterruptedException {
        hideAndSeek();
        String out = run("/event admin start 1s 5s", "wait 1");
        assertTrue(out.contains("[bossbar] Event begint over 00:01"), out);
        // Both players stand at the hider spawn during the countdown, and their moves are undone.
        assertTrue(run("move Cas 12 65 12").contains("[move] Cas eventmap 10.0 65.0 10.0"));
        assertTrue(run("move Bram 12 65 12").contains("[move] Bram eventmap 10.0 65.0 10.0"));
        // Ticks one wait at a time with a 50 ms pause until the start message appears, giving up
        // after five seconds of real time.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!out.contains("Verstoppertje is begonnen") && System.nanoTime() < deadline) {
            Thread.sleep(50);
            out += run("wait 1");
        }
        assertTrue(out.contains("Verstoppers krijgen 00:05 voorsprong."), out);
        assertTrue(run("move Bram -12 65 -12").contains("[move] Bram eventmap -10.0 65.0 -10.0"));
        assertTrue(run("move Cas 12 65 12").contains("[move] Cas eventmap 12.0 65.0 12.0"));
    }

    /**
     * A tag fails out of reach, across worlds and during retry protection, and works once the 160
     * ticks of protection have passed.
     */
    @Test
    void taggingNeedsReachTheSameWorldAndNoImmunity() {
        seeking();
        // 3.1 blocks from the hider is out of reach.
        run("tp Bram eventmap 10 65 13.1", "click Bram Cas");
        assertEquals(GameMode.ADVENTURE, player("Cas").getGameMode());
        run("tp Bram eventmap 10 65 11", "tp Cas world 10 65 10", "click Bram Cas");
        assertEquals(GameMode.ADVENTURE, player("Cas").getGameMode());
        // This tag makes the hider found, so the retry right after can pick them and put them back
        // at (10, 65, 10), one block from the seeker.
        run("tp Cas eventmap 10 65 10", "click Bram Cas", "/event admin randomherkaning");
        assertTrue(run("click Bram Cas").contains("[to Bram] [Demoserver-event] Deze verstopper heeft nog bescherming na een herkansing."));
        assertEquals(GameMode.ADVENTURE, player("Cas").getGameMode());
        assertTrue(run("wait 160", "click Bram Cas").contains("Cas is gevonden! (1 gevonden)"));
    }

    /**
     * Under stilstaan the seeker still moves and a hider's move is undone, but a teleport still
     * carries the hider.
     */
    @Test
    void stilstaanInHideAndSeekLetsTheSeekerAndTeleportsThrough() {
        seeking();
        assertTrue(run("/event admin stilstaan aan").contains("Alle verstoppers staan stil; de zoeker mag blijven bewegen!"));
        assertTrue(run("move Cas 12 65 12").contains("[move] Cas eventmap 10.0 65.0 10.0"));
        assertTrue(run("move Bram 0 65 0").contains("[move] Bram eventmap 0.0 65.0 0.0"));
        assertTrue(run("tp Cas eventmap 20 65 20").contains("[move] Cas eventmap 20.0 65.0 20.0"));
    }

    /**
     * A retry under stilstaan gives the player 5 minutes (6000 ticks) to move while protected,
     * then freezes them again.
     */
    @Test
    void retryWindowUnderStilstaanRunsOut() {
        seeking();
        run("tp Bram eventmap 10 65 11", "click Bram Cas", "/event admin stilstaan aan");
        assertTrue(run("/event admin randomherkaning").contains("[to Cas] [Demoserver-event] Je mag 5 minuten bewegen"));
        assertTrue(run("move Cas 12 65 12").contains("[move] Cas eventmap 12.0 65.0 12.0"));
        assertTrue(run("/event admin status").contains("spelers met verstop-tijd: 1"));
        // At 200 ticks, past the 160 of a plain retry, the player is still protected, so here
        // protection lasts as long as the window.
        assertTrue(run("wait 200", "tp Bram eventmap 12 65 13", "click Bram Cas").contains("nog bescherming"));
        // 200 plus 5800 makes 6000 ticks, the full 5 minutes.
        String out = run("wait 5800");
        assertTrue(out.contains("[to Cas] [Demoserver-event] Je 5 minuten zijn voorbij! Je moet nu ook stilstaan."));
        assertTrue(out.contains("[broadcast] [Demoserver-event] De verstop-tijd van Cas is voorbij."));
        assertTrue(run("move Cas 14 65 14").contains("[move] Cas eventmap 12.0 65.0 12.0"));
        assertTrue(run("click Bram Cas").contains("Cas is gevonden!"));
    }
}
