// Stand-in for the host's net.minecraft.world.item.ItemCooldowns.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Items a player may not use for a while: ticks left per item, counted down by {@link #tick}. */
public class ItemCooldowns {
    private final Map<Item, Integer> left = new HashMap<>();

    public void addCooldown(ItemStack stack, int ticks) {
        left.put(stack.getItem(), ticks);
    }

    public boolean isOnCooldown(ItemStack stack) {
        return left.getOrDefault(stack.getItem(), 0) > 0;
    }

    public void tick() {
        left.replaceAll((k, v) -> v - 1);
        left.values().removeIf(v -> v <= 0);
    }
}
