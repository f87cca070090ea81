package com.obbevio.astral;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The mod's advancement: data/astralordnance/advancement/first_strike.json, granted on a
 * player's first strike with any weapon.
 */
public final class AstralAdvancements {
    private static final Identifier FIRST_STRIKE = AstralOrdnance.id("first_strike");

    private AstralAdvancements() {
    }

    /** Grants the first-strike criterion; a caster who already has it keeps it as it is. */
    public static void used(ServerPlayer caster, WeaponType type) {
        AdvancementHolder advancement = caster.level().getServer().getAdvancements().get(FIRST_STRIKE);
        if (advancement != null) {
            caster.getAdvancements().award(advancement, "strike");
        }
    }
}
