package com.obbevio.astral.example;

import com.obbevio.astral.AstralOrdnance;
import com.obbevio.astral.Fuel;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.AstralClient;
import com.obbevio.astral.client.FxManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The start: plays the host's part and nothing more, for one weapon fired at the ground a given
 * distance ahead. It boots the mod through fabric.mod.json, opens a flat world, gives the player a
 * Stellar Remote holding the weapon plus fuel, shows the weapon menu (saved as a PNG), fires, ticks
 * server and client until strike and effect end, and prints what happened.
 * Usage: Start WEAPON_ID DISTANCE, e.g. {@code Start orbital_lance 40}.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        String id = args.length > 0 ? args[0] : "orbital_lance";
        double distance = args.length > 1 ? Double.parseDouble(args[1]) : 40;
        WeaponType type = WeaponType.valueOf(id.toUpperCase(Locale.ROOT));
        Path out = Path.of("target", "astral-example").toAbsolutePath();
        Files.createDirectories(out);

        // Boot the mod as the Fabric loader does, then open a flat single-player world.
        System.setProperty(FabricLoader.CONFIG_DIR_PROPERTY, out.resolve("config").toString());
        FabricLoader.getInstance().launch(true);
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.openSingleplayer(1L, 0.5, 65.0, 0.5);
        ServerLevel level = server.overworld();
        Player player = mc.player;

        // Give the remote as the give command does (custom data "Weapon" = ordinal), and fuel.
        ItemStack remote = new ItemStack(AstralOrdnance.STELLAR_REMOTE);
        CustomData.update(DataComponents.CUSTOM_DATA, remote, tag -> tag.putInt("Weapon", type.ordinal()));
        player.setItemSlot(EquipmentSlot.MAINHAND, remote);
        Set<String> fuel = new LinkedHashSet<>();
        for (int tier = 1; tier <= Fuel.TIER_COUNT; tier++) {
            for (Fuel.Cost c : Fuel.base(tier)) fuel.add(c.item);
        }
        for (String name : fuel) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name));
            player.getInventory().add(new ItemStack(item, item.getMaxStackSize()));
        }

        // Open the weapon menu with its key, save that frame, close it with the same key.
        int menuKey = AstralClient.MENU_KEY.getKey();
        press(mc, menuKey);
        Path png = out.resolve("menu-" + id + ".png");
        Minecraft.Frame menu = null;
        for (int t = 0; t < 10; t++) { // the menu eases in over its first ticks
            mc.tick();
            menu = mc.render(1f, 0, 0);
        }
        menu.gui().save(png);
        String title = mc.screen == null ? "did not open" : mc.screen.getTitle().getString();
        press(mc, menuKey);
        mc.tick();
        System.out.println("menu: " + title + (mc.screen == null ? ", closed" : ", still open") + ", saved " + png);

        // A few mobs around the target, then turn the head toward the ground that far ahead (+Z).
        double groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, (int) Math.floor(distance));
        List<LivingEntity> mobs = new ArrayList<>();
        List<Float> health = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            LivingEntity mob = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
            mob.setPos(0.5 + (i % 2 == 0 ? -3 : 3), groundY, distance + (i < 2 ? -3 : 3));
            level.addFreshEntity(mob);
            mobs.add(mob);
            health.add(mob.getHealth());
        }
        double drop = player.getEyePosition().y - groundY;
        player.setYRot(0f);
        player.setYHeadRot(0f);
        player.setXRot((float) Math.toDegrees(Math.atan2(drop, distance)));

        // Right-click with the remote: the host calls the item's use on the server side.
        System.out.println("use " + id + " at " + distance + " blocks: "
                + remote.getItem().use(level, player, InteractionHand.MAIN_HAND));

        // Tick server and client, one frame per tick, until strike and effect are over.
        int blocksBefore = level.blocksChanged;
        int effectFrames = 0, ticks = 0;
        int limit = type.endTick + 200;
        while (ticks < limit && (ticks <= type.endTick || FxManager.anyActive())) {
            server.tickServer();
            mc.tick();
            if (mc.render(0f, 0, 0).world().submits() > 0) effectFrames++;
            ticks++;
        }

        int hurt = 0;
        for (int i = 0; i < mobs.size(); i++) {
            if (!mobs.get(i).isAlive() || mobs.get(i).getHealth() < health.get(i)) hurt++;
        }
        System.out.println("messages:");
        for (Component m : player.overlayMessages) System.out.println("  " + m.getString());
        System.out.println("ticks: " + ticks + ", effect still active: " + FxManager.anyActive());
        System.out.println("blocks changed: " + (level.blocksChanged - blocksBefore));
        System.out.println("entities hurt: " + hurt + " of " + mobs.size());
        System.out.println("frames the effect drew: " + effectFrames + " of " + ticks);
        mc.disconnect();
        server.stop();
    }

    /** A key press as the host routes it: to the open screen, else to the key mappings. */
    private static void press(Minecraft mc, int key) {
        if (mc.screen != null) mc.screen.keyPressed(new KeyEvent(key, 0, 0));
        else KeyMapping.click(key);
    }
}
