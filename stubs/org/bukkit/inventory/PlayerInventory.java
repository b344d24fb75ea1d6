// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

/** 36 storage slots, 4 armour slots and 1 extra (off-hand) slot. */
public class PlayerInventory {
    private ItemStack[] storage = new ItemStack[36];
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack[] extra = new ItemStack[1];

    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    public void setStorageContents(ItemStack[] items) {
        storage = Arrays.copyOf(items, 36);
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        armor = Arrays.copyOf(items, 4);
    }

    public ItemStack[] getExtraContents() {
        return extra.clone();
    }

    public void setExtraContents(ItemStack[] items) {
        extra = Arrays.copyOf(items, 1);
    }

    public void clear() {
        Arrays.fill(storage, null);
        Arrays.fill(armor, null);
        Arrays.fill(extra, null);
    }

    /** Fills stacks of the same type up to the max stack size, then empty storage slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            int max = items[i].getType().getMaxStackSize();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < storage.length && remaining > 0; slot++) {
                    ItemStack stack = storage[slot];
                    if (pass == 0 ? stack == null || stack.getType() != items[i].getType() : stack != null) continue;
                    if (stack == null) stack = storage[slot] = new ItemStack(items[i].getType(), 0);
                    int moved = Math.min(remaining, max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) left.put(i, new ItemStack(items[i].getType(), remaining));
        }
        return left;
    }
}
