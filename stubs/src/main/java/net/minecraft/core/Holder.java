// Stand-in for the host's net.minecraft.core.Holder.
package net.minecraft.core;

public class Holder {
}
