// Stand-in for the host's net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

/** The status effects the mod hands out. */
public class MobEffects {
    /**
     * In Minecraft these are registered Holder<MobEffect> entries; here they are bare,
     * unregistered objects.
     */
    public static final MobEffect SLOWNESS = new MobEffect("slowness");
    public static final MobEffect RESISTANCE = new MobEffect("resistance");
    public static final MobEffect FIRE_RESISTANCE = new MobEffect("fire_resistance");
    public static final MobEffect BLINDNESS = new MobEffect("blindness");
    public static final MobEffect HUNGER = new MobEffect("hunger");
    public static final MobEffect WEAKNESS = new MobEffect("weakness");
    public static final MobEffect POISON = new MobEffect("poison");
    public static final MobEffect WITHER = new MobEffect("wither");
    public static final MobEffect NAUSEA = new MobEffect("nausea");
    public static final MobEffect SLOW_FALLING = new MobEffect("slow_falling");
}
