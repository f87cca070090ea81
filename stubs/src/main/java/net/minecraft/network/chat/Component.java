// Stand-in for the host's net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

/** A piece of text with a style and appended parts. */
public interface Component {
    /** The plain text of this and its appended parts. */
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** Text named by a translation key, read from the started mods' English files. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
