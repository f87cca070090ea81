// Stand-in for the host's net.minecraft.client.input.KeyEvent.
package net.minecraft.client.input;

public class KeyEvent {
}
