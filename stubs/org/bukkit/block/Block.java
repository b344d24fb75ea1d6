// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public BlockData getBlockData() {
        return new BlockData(getType());
    }

    /**
     * applyPhysics is ignored and only the material is kept, while Paper keeps the full block
     * state and updates neighbouring blocks when applyPhysics is true.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        setType(data.getMaterial());
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block o && o.world == world && o.x == x && o.y == y && o.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
