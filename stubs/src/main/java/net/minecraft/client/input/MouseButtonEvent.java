// Stand-in for the host's net.minecraft.client.input.MouseButtonEvent.
package net.minecraft.client.input;

/** A mouse button event at a point in GUI pixels; button 0 is left, 1 right. */
public record MouseButtonEvent(double x, double y, int button) {
}
