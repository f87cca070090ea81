// Stand-in for the host's net.minecraft.world.entity.player.Inventory.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * A player's 36 item slots (0 to 8 are the hotbar) and the off-hand slot 40; slots 36 to 39
 * hold the armor.
 */
public class Inventory {
    public static final int MAIN_SIZE = 36;
    public static final int OFFHAND_SLOT = 40;

    private final ItemStack[] items = new ItemStack[41];
    /** Hotbar slot held in the main hand. */
    public int selected;
    /** Times the contents were reported changed. */
    public int changes;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /** Puts the stack in the first empty main slot; false when all are taken. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (items[i].isEmpty()) {
                items[i] = stack;
                setChanged();
                return true;
            }
        }
        return false;
    }

    public void setChanged() {
        changes++;
    }
}
