// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

/** A flat world: solid stone up to GROUND, air above; blocks keep what is put there. */
public class World {
    /**
     * Only NORMAL and NETHER exist here, while Bukkit's Environment also has THE_END and CUSTOM.
     */
    public enum Environment {NORMAL, NETHER}

    public static final int GROUND = 64;
    private final String name;
    private final Environment environment;
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    private final WorldBorder border = new WorldBorder(this);

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return environment == Environment.NORMAL ? -64 : 0;
    }

    public int getMaxHeight() {
        return environment == Environment.NORMAL ? 320 : 256;
    }

    /**
     * This spawn is fixed just above the origin, while Paper returns the world's stored spawn
     * point, which can be changed.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND + 1, 0.5);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return changed.getOrDefault(List.of(x, y, z), y >= getMinHeight() && y <= GROUND ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(List.of(x, y, z), type);
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!getType(x, y, z).isAir()) return y;
        return getMinHeight();
    }
}
