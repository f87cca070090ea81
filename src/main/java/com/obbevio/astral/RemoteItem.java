/*
 * Keeps a chosen weapon id as an int in the remote's custom data. Reading it back always goes
 * through index, which turns a missing or invalid id into -1, and the name, tooltip and use logic
 * all branch on that result. On use, sneaking or having no selection opens the client menu through
 * the MENU_OPENER hook. Otherwise the server aims, checks the fuel bill, starts the strike through
 * StrikeManager, takes the fuel and applies a cooldown, in that order.
 */
package com.obbevio.astral;

import com.obbevio.astral.strike.StrikeManager;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Stellar Remote. One item; the controller screen picks which weapon it holds.
 * Using it strikes at the spot the player is looking at.
 */
public class RemoteItem extends Item {
    /**
     * Key of the selected id inside the stack's custom data tag.
     */
    private static final String WEAPON_TAG = "Weapon";

    /** Set by the client to open the controller screen. */
    public static Consumer<ItemStack> MENU_OPENER = stack -> {};

    public RemoteItem(ResourceKey<Item> key) {
        super(new Item.Properties()
                .setId(key)
                .stacksTo(1)
                .rarity(Rarity.EPIC)
                .fireResistant());
    }

    /** Selected weapon index, or -1 if none or not valid ({@link CustomWeapons#valid}). */
    public static int index(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing component and a missing key both give -1 before validation, read from a copy
        // of the tag.
        int i = data == null ? -1 : data.copyTag().getIntOr(WEAPON_TAG, -1);
        return CustomWeapons.valid(i) ? i : -1;
    }

    /** Selects a weapon — the enum ordinal for a built-in, or any {@link CustomWeapons} id. */
    public static void select(ItemStack stack, int index) {
        // Stores the index without checking it; selectHeld calls CustomWeapons.valid first, and
        // index filters out invalid values on every read.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(WEAPON_TAG, index));
    }

    /** The selected BUILT-IN weapon, or null for none / a custom weapon. */
    @Nullable
    public static WeaponType selected(ItemStack stack) {
        int i = index(stack);
        // Ids that pass validation but fall outside the enum count as custom, so they return null
        // here.
        return i < 0 || i >= WeaponType.values().length ? null : WeaponType.byOrdinal(i);
    }

    public static void select(ItemStack stack, WeaponType type) {
        select(stack, type.ordinal());
    }

    public static Component weaponName(WeaponType type) {
        return Component.translatable("weapon.astralordnance." + type.id);
    }

    /** Display name for any selectable id — built-in (enum) or custom ({@link CustomWeapons}). */
    public static Component weaponName(int index) {
        CustomWeapons.Def custom = CustomWeapons.get(index);
        if (custom != null) return Component.literal(custom.name(CustomWeapons.lang));
        // A negative index is clamped to ordinal 0, so -1 yields the first built-in's name rather
        // than a negative ordinal.
        return weaponName(WeaponType.byOrdinal(Math.max(0, index)));
    }

    /** Switches the remote held in either hand to the given weapon (built-in ordinal or custom id). */
    public static void selectHeld(ServerPlayer player, WeaponType type) {
        selectHeld(player, type.ordinal());
    }

    public static void selectHeld(ServerPlayer player, int index) {
        // An invalid id is dropped silently, with no message.
        if (!CustomWeapons.valid(index)) return;
        // Hands are tried in enum order, main hand first, and only the first remote found is
        // changed.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof RemoteItem) {
                select(stack, index);
                player.sendOverlayMessage(Component.translatable(
                        "message.astralordnance.selected", weaponName(index)).withStyle(ChatFormatting.AQUA));
                return;
            }
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        int index = index(stack);
        // index returns -1 for both no selection and an invalid selection, so both show the empty
        // name.
        if (index < 0) {
            return Component.translatable("item.astralordnance.stellar_remote.empty");
        }
        return Component.translatable("item.astralordnance.stellar_remote.named",
                weaponName(index));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        int index = index(stack);
        // Sneaking or having no valid weapon opens the menu instead of firing; only the client
        // runs the hook, and both sides return SUCCESS.
        if (player.isShiftKeyDown() || index < 0) {
            if (level.isClientSide()) {
                MENU_OPENER.accept(stack);
            }
            return InteractionResult.SUCCESS;
        }
        // Aiming, fuel and cooldown run only on the server side.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            // Custom weapons take their range and aim from their lead type.
            CustomWeapons.Def custom = CustomWeapons.get(index);
            // A custom weapon's range and firing mode come from its lead type.
            WeaponType type = custom != null ? custom.lead() : WeaponType.byOrdinal(index);
            Vec3 look = player.getLookAngle();

            // Aim. Weapons with range 0 are fired from above and behind the player toward
            // where they look; others need a hit within their range.
            Vec3 point;
            Vec3 target;
            Vec3 dir;
            boolean vaulted = type.range <= 0;
            if (vaulted) {
                Vec3 lat = new Vec3(look.x, 0, look.z);
                // Looking almost straight up or down leaves a near-zero horizontal look, so +Z is
                // used instead.
                lat = lat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : lat.normalize();
                // The strike starts 8 blocks behind the eye and 10 above it; looking along +X from
                // an eye at (0,64,0) gives (-8,74,0).
                target = player.getEyePosition().add(lat.scale(-8.0)).add(0, 10, 0);
                HitResult farHit = player.pick(300.0, 1.0F, false);
                // On a miss, the anchor is the point 300 blocks along the look direction, so a
                // vaulted strike always has somewhere to land.
                Vec3 anchor = farHit.getType() == HitResult.Type.MISS
                        ? player.getEyePosition().add(look.normalize().scale(300.0))
                        : farHit.getLocation();
                dir = anchor.subtract(target).normalize();
                point = anchor;
            } else {
                // Ranged weapons need a block or entity hit within type.range; a miss fails the
                // use with a message and takes no fuel.
                HitResult hit = player.pick(type.range, 1.0F, false);
                if (hit.getType() == HitResult.Type.MISS) {
                    sp.sendOverlayMessage(Component.translatable(
                            "message.astralordnance.no_target").withStyle(ChatFormatting.RED));
                    return InteractionResult.FAIL;
                }
                target = hit.getLocation();
                // Direction is horizontal from the player's feet to the hit, falling back to the
                // look direction and then to +Z when the hit is directly below or above.
                Vec3 lat = new Vec3(target.x - player.getX(), 0, target.z - player.getZ());
                if (lat.lengthSqr() < 1.0e-4) lat = new Vec3(look.x, 0, look.z);
                if (lat.lengthSqr() < 1.0e-4) lat = new Vec3(0, 0, 1);
                dir = lat.normalize();
                point = target;
            }

            // Check the fuel bill first; it is taken once the strike has started.
            List<Fuel.Cost> bill =
                    custom != null ? FuelCheck.bill(sp, custom)
                                   : FuelCheck.bill(sp, type);
            // Costs the player cannot cover; if any remain, the use fails before a strike starts.
            List<Fuel.Cost> missing =
                    FuelCheck.missing(sp, bill);
            if (!missing.isEmpty()) {
                sp.sendOverlayMessage(Component.translatable("message.astralordnance.fuel_missing",
                        FuelCheck.list(missing)).withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            if (custom != null) {
                Vec3 a = new Vec3(look.x, 0, look.z);
                // Custom strikes get a horizontal heading: the look direction for vaulted weapons,
                // or toward the hit point for ranged ones.
                if (type.range > 0) a = new Vec3(point.x - player.getX(), 0, point.z - player.getZ());
                a = a.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : a.normalize();
                StrikeManager.startCustom(server, sp, custom,
                        point, player.getEyePosition(), a);
            } else {
                StrikeManager.start(server, sp, type,
                        target, dir);
            }
            // Fuel is taken only after the strike has been started, using the bill already
            // checked.
            FuelCheck.take(sp, bill);

            // Cooldown scaled by config; creative caps it at 40 ticks, and it never drops below 20.
            int cd = (int) Math.round((custom != null ? custom.cooldownTicks : type.cooldownTicks)
                    * Math.max(0, AstralConfig.INSTANCE.cooldownScale));
            if (player.getAbilities().instabuild) cd = Math.min(cd, 40);
            player.getCooldowns().addCooldown(stack, Math.max(cd, 20));
            sp.sendOverlayMessage(Component.translatable(
                    "message.astralordnance.locked", weaponName(index)).withStyle(ChatFormatting.AQUA));
            // CONSUME marks a fired strike, unlike the SUCCESS returned for the menu and client
            // paths.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        int index = index(stack);
        // get returns null for built-in ids and for -1, so those take the translatable branch.
        CustomWeapons.Def custom = CustomWeapons.get(index);
        if (custom != null) {
            String desc = custom.desc(CustomWeapons.lang);
            // An empty custom description adds no line.
            if (!desc.isEmpty()) lines.accept(Component.literal(desc).withStyle(ChatFormatting.GRAY));
        } else {
            // With no selection, a generic line replaces the weapon description.
            lines.accept(Component.translatable(index < 0
                    ? "tooltip.astralordnance.none"
                    : "weapon.astralordnance." + WeaponType.byOrdinal(index).id + ".desc")
                    .withStyle(ChatFormatting.GRAY));
        }
        lines.accept(Component.translatable("tooltip.astralordnance.select").withStyle(ChatFormatting.DARK_AQUA));
        lines.accept(Component.translatable("tooltip.astralordnance.warning").withStyle(ChatFormatting.DARK_RED));
    }
}
