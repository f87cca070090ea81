// Stand-in for the host's net.minecraft.network.chat.FontDescription.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font text is drawn in. */
public interface FontDescription {
    /** A font loaded from the resources under an id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
