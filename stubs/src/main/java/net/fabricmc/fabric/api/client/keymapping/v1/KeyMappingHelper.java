// Stand-in for the host's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Adds mod key mappings to the game's list. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        REGISTERED.add(mapping);
        return mapping;
    }

    /** The mappings added so far, in order. */
    public static List<KeyMapping> registered() {
        return REGISTERED;
    }
}
