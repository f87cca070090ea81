// Stand-in for the host's net.minecraft.server.PlayerAdvancements.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** One player's granted criteria per advancement. */
public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> granted = new HashMap<>();

    /** Grants a criterion; true when it was not granted before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!advancement.criteria().contains(criterion)) {
            return false;
        }
        return granted.computeIfAbsent(advancement.id(), k -> new HashSet<>()).add(criterion);
    }

    /** Whether every criterion of the advancement is granted. */
    public boolean isDone(AdvancementHolder advancement) {
        return granted.getOrDefault(advancement.id(), Set.of()).containsAll(advancement.criteria());
    }
}
