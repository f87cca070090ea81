// Stand-in for the host's net.minecraft.core.component.DataComponentType.
package net.minecraft.core.component;

/** The kind of a value an item stack can carry. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
