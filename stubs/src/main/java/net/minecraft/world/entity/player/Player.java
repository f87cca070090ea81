// Stand-in for the host's net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * A player: the hands take their items from the inventory (the selected hotbar slot and the
 * off-hand slot), item cooldowns run down each tick, and the messages shown to it are kept in
 * {@link #messages} and {@link #overlayMessages}.
 */
public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private GameType gameMode = GameType.SURVIVAL;
    /** Chat messages shown to this player. */
    public final List<Component> messages = new ArrayList<>();
    /** Messages shown above the hotbar. */
    public final List<Component> overlayMessages = new ArrayList<>();

    public Player(EntityType<? extends Player> type, Level level) {
        super(type, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public GameType gameMode() {
        return gameMode;
    }

    /** Switches the game mode; creative builds instantly, creative and spectator may fly. */
    public void setGameMode(GameType mode) {
        gameMode = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.flying &= abilities.mayfly;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.OFFHAND_SLOT);
            case FEET -> inventory.getItem(36);
            case LEGS -> inventory.getItem(37);
            case CHEST -> inventory.getItem(38);
            case HEAD -> inventory.getItem(39);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(switch (slot) {
            case MAINHAND -> inventory.selected;
            case OFFHAND -> Inventory.OFFHAND_SLOT;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        }, stack);
    }

    /** Shows a message in the chat, or above the hotbar when overlay is set. */
    public void displayClientMessage(Component message, boolean overlay) {
        (overlay ? overlayMessages : messages).add(message);
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }
}
