// Stand-in for the host's net.minecraft.world.item.component.CustomData.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Free-form data on a stack. Never changed in place: an update stores a new one. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    /** Edits a copy of the stack's data and stores it back on the stack. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> edit) {
        CustomData old = stack.get(type);
        CompoundTag tag = (old == null ? EMPTY : old).copyTag();
        edit.accept(tag);
        stack.set(type, new CustomData(tag));
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
