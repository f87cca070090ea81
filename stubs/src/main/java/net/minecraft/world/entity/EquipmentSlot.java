// Stand-in for the host's net.minecraft.world.entity.EquipmentSlot.
package net.minecraft.world.entity;

/** The places a living entity holds or wears items. */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
