package nl.obvara;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Starts the stand-in server as the README does, in a temporary folder holding the map "eventmap". */
abstract class ServerTest {
    @TempDir
    File folder;
    StandInServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        new File(folder, "eventmap").mkdir();
        new File(folder, "eventmap/level.dat").createNewFile();
        server = new StandInServer(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        run("join Anna op", "join Bram", "join Cas", "join Dirk");
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs console lines; returns what they printed. */
    String run(String... lines) {
        int from = out.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) server.run(line);
        return out.toString(StandardCharsets.UTF_8).substring(from);
    }

    static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    static void assertAt(Player player, String world, double x, double y, double z) {
        Location at = player.getLocation();
        assertEquals(world + " " + x + " " + y + " " + z, at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    /** OneBlock on eventmap with Bram and Cas listed. */
    String oneBlock() {
        return run("/event admin oneblock eventmap", "/event admin addspeler Bram", "/event admin addspeler Cas");
    }

    /** Hide-and-seek on eventmap: hider spawn 10 65 10, seeker spawn -10 65 -10, seeker Bram, hiders Cas and Dirk. */
    String hideAndSeek() {
        return run("/event admin hideandseek eventmap", "tp Anna eventmap 10 65 10", "Anna /event admin setspawn hider",
                "tp Anna eventmap -10 65 -10", "Anna /event admin setspawn seeker", "/event admin addspeler Bram",
                "/event admin addspeler Cas", "/event admin addspeler Dirk", "/event admin seeker Bram");
    }

    /** Hide-and-seek started with no head start: the seeker may tag at once. */
    String seeking() {
        return hideAndSeek() + run("/event admin start 0s 0s");
    }
}
