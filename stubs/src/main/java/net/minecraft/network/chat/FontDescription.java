// Stand-in for the host's net.minecraft.network.chat.FontDescription.
package net.minecraft.network.chat;

public class FontDescription {
}
