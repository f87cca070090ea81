// Stand-in for the host's net.minecraft.client.input.KeyEvent.
package net.minecraft.client.input;

/** A key press: the key code, the scan code and the held modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
