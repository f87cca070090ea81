// Stand-in for the host's net.minecraft.core.particles.ParticleTypes.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** The particle types, each named by its field name in lower case. */
public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * These constructors only make the objects; the host's ParticleTypes registers each type under
     * its id in the built-in particle type registry, and this stub registers none.
     */
    public static final SimpleParticleType ASH = new SimpleParticleType(id("ash"));
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(id("block"));
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(id("campfire_cosy_smoke"));
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = new SimpleParticleType(id("campfire_signal_smoke"));
    public static final SimpleParticleType CLOUD = new SimpleParticleType(id("cloud"));
    public static final SimpleParticleType CRIMSON_SPORE = new SimpleParticleType(id("crimson_spore"));
    public static final SimpleParticleType CRIT = new SimpleParticleType(id("crit"));
    public static final ParticleType<PowerParticleOption> DRAGON_BREATH = new ParticleType<>(id("dragon_breath"));
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(id("electric_spark"));
    public static final SimpleParticleType END_ROD = new SimpleParticleType(id("end_rod"));
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(id("explosion"));
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType(id("explosion_emitter"));
    public static final SimpleParticleType FIREWORK = new SimpleParticleType(id("firework"));
    public static final SimpleParticleType FLAME = new SimpleParticleType(id("flame"));
    public static final SimpleParticleType GLOW = new SimpleParticleType(id("glow"));
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(id("happy_villager"));
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(id("large_smoke"));
    public static final SimpleParticleType LAVA = new SimpleParticleType(id("lava"));
    public static final SimpleParticleType POOF = new SimpleParticleType(id("poof"));
    public static final SimpleParticleType PORTAL = new SimpleParticleType(id("portal"));
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType(id("reverse_portal"));
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType(id("snowflake"));
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType(id("sonic_boom"));
    public static final SimpleParticleType SOUL = new SimpleParticleType(id("soul"));
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType(id("soul_fire_flame"));
    public static final SimpleParticleType SPLASH = new SimpleParticleType(id("splash"));
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType(id("squid_ink"));
    public static final SimpleParticleType WHITE_ASH = new SimpleParticleType(id("white_ash"));

    private static Identifier id(String name) {
        return Identifier.withDefaultNamespace(name);
    }
}
