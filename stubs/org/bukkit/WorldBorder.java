// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit;

public class WorldBorder {
    private final World world;
    private double centerX, centerZ;
    private double size = 59_999_968;

    public WorldBorder(World world) {
        this.world = world;
    }

    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
