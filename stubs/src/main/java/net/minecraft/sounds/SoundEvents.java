// Stand-in for the host's net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariants;

/** The host's sounds, each registered under its field name in lower case. Some are handed out as holders. */
public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent AMBIENT_UNDERWATER_ENTER = register("ambient_underwater_enter");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("amethyst_block_break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("amethyst_cluster_break");
    public static final SoundEvent ANVIL_LAND = register("anvil_land");
    public static final SoundEvent ANVIL_PLACE = register("anvil_place");
    public static final SoundEvent ANVIL_USE = register("anvil_use");
    public static final SoundEvent ARMOR_STAND_HIT = register("armor_stand_hit");
    public static final SoundEvent ARROW_SHOOT = register("arrow_shoot");
    public static final SoundEvent AZALEA_LEAVES_BREAK = register("azalea_leaves_break");
    public static final SoundEvent AZALEA_LEAVES_PLACE = register("azalea_leaves_place");
    public static final SoundEvent BAT_TAKEOFF = register("bat_takeoff");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon_activate");
    public static final SoundEvent BEACON_AMBIENT = register("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon_deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon_power_select");
    public static final SoundEvent BEEHIVE_ENTER = register("beehive_enter");
    public static final SoundEvent BEE_LOOP_AGGRESSIVE = register("bee_loop_aggressive");
    public static final SoundEvent BELL_BLOCK = register("bell_block");
    public static final SoundEvent BELL_RESONATE = register("bell_resonate");
    public static final SoundEvent BLAZE_AMBIENT = register("blaze_ambient");
    public static final SoundEvent BLAZE_BURN = register("blaze_burn");
    public static final SoundEvent BLAZE_DEATH = register("blaze_death");
    public static final SoundEvent BLAZE_SHOOT = register("blaze_shoot");
    public static final SoundEvent BONE_BLOCK_BREAK = register("bone_block_break");
    public static final SoundEvent CHAIN_BREAK = register("chain_break");
    public static final SoundEvent CHAIN_HIT = register("chain_hit");
    public static final SoundEvent CHAIN_PLACE = register("chain_place");
    public static final SoundEvent CHAIN_STEP = register("chain_step");
    public static final SoundEvent CREEPER_PRIMED = register("creeper_primed");
    public static final SoundEvent CROSSBOW_SHOOT = register("crossbow_shoot");
    public static final SoundEvent DEEPSLATE_BREAK = register("deepslate_break");
    public static final SoundEvent DOLPHIN_SPLASH = register("dolphin_splash");
    public static final SoundEvent ELDER_GUARDIAN_AMBIENT = register("elder_guardian_ambient");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = register("elder_guardian_curse");
    public static final SoundEvent ELDER_GUARDIAN_HURT = register("elder_guardian_hurt");
    public static final SoundEvent ELYTRA_FLYING = register("elytra_flying");
    public static final SoundEvent ENDERMAN_SCREAM = register("enderman_scream");
    public static final SoundEvent ENDERMAN_STARE = register("enderman_stare");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent ENDER_DRAGON_FLAP = register("ender_dragon_flap");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender_dragon_growl");
    public static final SoundEvent ENDER_EYE_DEATH = register("ender_eye_death");
    public static final SoundEvent END_PORTAL_FRAME_FILL = register("end_portal_frame_fill");
    public static final SoundEvent END_PORTAL_SPAWN = register("end_portal_spawn");
    public static final SoundEvent EVOKER_FANGS_ATTACK = register("evoker_fangs_attack");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = register("evoker_prepare_summon");
    public static final SoundEvent EVOKER_PREPARE_WOLOLO = register("evoker_prepare_wololo");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge_use");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("firework_rocket_blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("firework_rocket_large_blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST_FAR = register("firework_rocket_large_blast_far");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework_rocket_launch");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = register("firework_rocket_twinkle");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE_FAR = register("firework_rocket_twinkle_far");
    public static final SoundEvent FIRE_AMBIENT = register("fire_ambient");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire_extinguish");
    /**
     * A direct holder in this stub, while the game hands out a reference holder bound to the
     * sound's registry entry; the same holds for the other holder fields below.
     */
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(register("generic_explode"));
    public static final SoundEvent GENERIC_SPLASH = register("generic_splash");
    public static final SoundEvent GHAST_SCREAM = register("ghast_scream");
    public static final SoundEvent GHAST_SHOOT = register("ghast_shoot");
    public static final SoundEvent GHAST_WARN = register("ghast_warn");
    public static final SoundEvent GLASS_BREAK = register("glass_break");
    public static final SoundEvent GLASS_PLACE = register("glass_place");
    public static final SoundEvent GRAVEL_BREAK = register("gravel_break");
    public static final SoundEvent GRINDSTONE_USE = register("grindstone_use");
    public static final SoundEvent GUARDIAN_ATTACK = register("guardian_attack");
    public static final SoundEvent IRON_DOOR_CLOSE = register("iron_door_close");
    public static final SoundEvent IRON_DOOR_OPEN = register("iron_door_open");
    public static final SoundEvent IRON_GOLEM_ATTACK = register("iron_golem_attack");
    public static final SoundEvent IRON_GOLEM_HURT = register("iron_golem_hurt");
    public static final SoundEvent IRON_GOLEM_STEP = register("iron_golem_step");
    public static final Holder<SoundEvent> ITEM_BREAK = Holder.direct(register("item_break"));
    public static final SoundEvent LAVA_AMBIENT = register("lava_ambient");
    public static final SoundEvent LAVA_POP = register("lava_pop");
    public static final SoundEvent LEVER_CLICK = register("lever_click");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("lightning_bolt_impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning_bolt_thunder");
    public static final SoundEvent MINECART_RIDING = register("minecart_riding");
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(register("note_block_bit"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(register("note_block_chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = Holder.direct(register("note_block_flute"));
    public static final SoundEvent PARROT_FLY = register("parrot_fly");
    public static final SoundEvent PARROT_IMITATE_ENDER_DRAGON = register("parrot_imitate_ender_dragon");
    public static final SoundEvent PHANTOM_AMBIENT = register("phantom_ambient");
    public static final SoundEvent PHANTOM_FLAP = register("phantom_flap");
    public static final SoundEvent PHANTOM_SWOOP = register("phantom_swoop");
    public static final SoundEvent PISTON_CONTRACT = register("piston_contract");
    public static final SoundEvent PISTON_EXTEND = register("piston_extend");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final SoundEvent PLAYER_SPLASH_HIGH_SPEED = register("player_splash_high_speed");
    public static final SoundEvent PLAYER_SWIM = register("player_swim");
    public static final SoundEvent POINTED_DRIPSTONE_LAND = register("pointed_dripstone_land");
    public static final SoundEvent PORTAL_AMBIENT = register("portal_ambient");
    public static final SoundEvent PORTAL_TRIGGER = register("portal_trigger");
    public static final SoundEvent POWDER_SNOW_BREAK = register("powder_snow_break");
    public static final SoundEvent POWDER_SNOW_STEP = register("powder_snow_step");
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent RAVAGER_STEP = register("ravager_step");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = register("respawn_anchor_charge");
    public static final SoundEvent RESPAWN_ANCHOR_SET_SPAWN = register("respawn_anchor_set_spawn");
    public static final SoundEvent ROOTED_DIRT_BREAK = register("rooted_dirt_break");
    public static final SoundEvent SAND_BREAK = register("sand_break");
    public static final SoundEvent SHULKER_SHOOT = register("shulker_shoot");
    public static final SoundEvent SKELETON_AMBIENT = register("skeleton_ambient");
    public static final SoundEvent SKELETON_DEATH = register("skeleton_death");
    public static final SoundEvent SLIME_SQUISH = register("slime_squish");
    public static final SoundEvent STEM_BREAK = register("stem_break");
    public static final SoundEvent STONE_BREAK = register("stone_break");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = register("stone_button_click_on");
    public static final SoundEvent STONE_PLACE = register("stone_place");
    public static final SoundEvent TNT_PRIMED = register("tnt_primed");
    public static final SoundEvent TOTEM_USE = register("totem_use");
    public static final SoundEvent TRIDENT_HIT_GROUND = register("trident_hit_ground");
    public static final Holder<SoundEvent> TRIDENT_THUNDER = Holder.direct(register("trident_thunder"));
    public static final SoundEvent UI_BUTTON_CLICK = register("ui_button_click");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui_toast_challenge_complete");
    public static final SoundEvent VEX_AMBIENT = register("vex_ambient");
    public static final SoundEvent VEX_CHARGE = register("vex_charge");
    public static final SoundEvent VILLAGER_AMBIENT = register("villager_ambient");
    public static final SoundEvent VILLAGER_NO = register("villager_no");
    public static final SoundEvent VILLAGER_TRADE = register("villager_trade");
    public static final SoundEvent VILLAGER_YES = register("villager_yes");
    public static final SoundEvent WARDEN_ATTACK_IMPACT = register("warden_attack_impact");
    public static final SoundEvent WARDEN_DIG = register("warden_dig");
    public static final SoundEvent WARDEN_EMERGE = register("warden_emerge");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden_heartbeat");
    public static final SoundEvent WARDEN_ROAR = register("warden_roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("warden_sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("warden_sonic_charge");
    public static final SoundEvent WARDEN_STEP = register("warden_step");
    public static final SoundEvent WITCH_CELEBRATE = register("witch_celebrate");
    public static final SoundEvent WITHER_AMBIENT = register("wither_ambient");
    public static final SoundEvent WITHER_BREAK_BLOCK = register("wither_break_block");
    public static final SoundEvent WITHER_DEATH = register("wither_death");
    public static final SoundEvent WITHER_SHOOT = register("wither_shoot");
    public static final SoundEvent WITHER_SPAWN = register("wither_spawn");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = register("wooden_trapdoor_close");
    public static final SoundEvent WOOD_BREAK = register("wood_break");
    public static final SoundEvent WOOD_FALL = register("wood_fall");
    public static final SoundEvent WOOD_HIT = register("wood_hit");
    public static final SoundEvent WOOD_PLACE = register("wood_place");
    public static final SoundEvent WOOL_PLACE = register("wool_place");

    /** The growl of one wolf voice. */
    public record WolfVoice(Holder<SoundEvent> growlSound) {
    }

    /** The sounds of one wolf sound set. */
    public record WolfSounds(WolfVoice adultSounds) {
    }

    /** One set of wolf sounds per sound set, e.g. minecraft:wolf_big_growl. */
    public static final Map<WolfSoundVariants.SoundSet, WolfSounds> WOLF_SOUNDS = wolfSounds();

    private static Map<WolfSoundVariants.SoundSet, WolfSounds> wolfSounds() {
        Map<WolfSoundVariants.SoundSet, WolfSounds> sets = new EnumMap<>(WolfSoundVariants.SoundSet.class);
        for (WolfSoundVariants.SoundSet set : WolfSoundVariants.SoundSet.values()) {
            String name = set.name().toLowerCase(java.util.Locale.ROOT);
            // Each set gets only a growl here, registered as wolf_NAME_growl, while the game's
            // wolf sound sets also carry ambient, hurt, death, pant and whine sounds under dotted
            // entity ids.
            sets.put(set, new WolfSounds(new WolfVoice(Holder.direct(register("wolf_" + name + "_growl")))));
        }
        return sets;
    }

    /**
     * Registers each sound under its lower-cased field name, such as minecraft:anvil_land, while
     * the game uses dotted ids such as minecraft:block.anvil.land.
     */
    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /** Loads the class, which registers every sound above. */
    public static void bootstrap() {
    }
}
