// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit;

import java.util.Locale;

/** AIR, the blocks that tab completion offers, and two items that are no block. */
public enum Material {
    AIR(true, 64), BEDROCK(true, 64), STONE(true, 64), DIRT(true, 64), GLASS(true, 64), COBBLESTONE(true, 64),
    OAK_PLANKS(true, 64), STICK(false, 64), DIAMOND_SWORD(false, 1);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    /** A name as players type it ("oak_planks", "minecraft:dirt"); null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "");
        for (Material material : values()) if (material.name().equals(key)) return material;
        return null;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
