// Stand-in for the host's net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** A component that parts can be appended to and whose style can be changed. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    /**
     * Replaces the whole style in this stub, while the game's withStyle(Style) lays the given
     * style over the current one and keeps whatever the new style leaves unset.
     */
    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder();
        if (key == null) {
            b.append(text);
        } else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            }
            String format = Language.getOrDefault(key);
            try {
                b.append(String.format(format, shown));
            } catch (java.util.IllegalFormatException e) {
                b.append(format);
            }
        }
        for (Component part : siblings) b.append(part.getString());
        return b.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
