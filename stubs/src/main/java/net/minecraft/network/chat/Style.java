// Stand-in for the host's net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

public class Style {
}
