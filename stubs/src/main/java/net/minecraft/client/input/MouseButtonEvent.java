// Stand-in for the host's net.minecraft.client.input.MouseButtonEvent.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
