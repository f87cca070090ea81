// Stand-in for the host's net.minecraft.world.item.Item.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** A kind of item. Its name is translated from "item.namespace.path" of its key. */
public class Item {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public int getMaxStackSize() {
        return properties.maxStackSize;
    }

    public String getDescriptionId() {
        // Minecraft's Item constructor throws when no id was set; this stub takes it and names the
        // item item.unregistered.
        if (properties.key == null) return "item.unregistered";
        return "item." + properties.key.identifier().getNamespace() + "." + properties.key.identifier().getPath();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    /**
     * Always false here, while Minecraft gives enchanted stacks the glint.
     */
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    /** Using the item: plain items do nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Returns SUCCESS, where Minecraft's plain Item.use gives PASS.
        return InteractionResult.SUCCESS;
    }

    /** Adds tooltip lines under the name; plain items add none. */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return properties.key == null ? "item" : properties.key.identifier().toString();
    }

    /** What a tooltip is built in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    /** Settings of a new item. */
    public static class Properties {
        private ResourceKey<Item> key;
        private int maxStackSize = 64;
        private Rarity rarity;
        private boolean fireResistant;

        public Properties setId(ResourceKey<Item> key) {
            this.key = key;
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }
    }
}
