// Stand-in for the host's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/** Fired on the mod bus to collect HUD layers; each one goes to the poster's sink, in drawing order. */
public class RegisterGuiLayersEvent extends Event {
    private final BiConsumer<Identifier, Layer> sink;

    public RegisterGuiLayersEvent(BiConsumer<Identifier, Layer> sink) {
        this.sink = sink;
    }

    /** Adds a layer drawn over every layer added before it. */
    public void registerAboveAll(Identifier id, Layer layer) {
        sink.accept(id, layer);
    }

    /** Draws one HUD layer. */
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker tickCounter);
    }
}
