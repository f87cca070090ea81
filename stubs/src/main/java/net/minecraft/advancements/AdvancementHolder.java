// Stand-in for the host's net.minecraft.advancements.AdvancementHolder.
package net.minecraft.advancements;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** An advancement loaded from a data file: its id and the names of its criteria. */
public record AdvancementHolder(Identifier id, Set<String> criteria) {
}
