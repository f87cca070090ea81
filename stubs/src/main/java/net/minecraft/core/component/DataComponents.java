// Stand-in for the host's net.minecraft.core.component.DataComponents.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

/** The component kinds. */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
}
