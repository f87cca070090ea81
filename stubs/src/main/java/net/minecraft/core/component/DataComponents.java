// Stand-in for the host's net.minecraft.core.component.DataComponents.
package net.minecraft.core.component;

public class DataComponents {
}
