// Stand-in for the host's net.minecraftforge.client.event.AddGuiOverlayLayersEvent.
package net.minecraftforge.client.event;

import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/** Fired on the mod bus to collect HUD layers; each one goes to the poster's sink, in drawing order. */
public class AddGuiOverlayLayersEvent extends Event {
    private final Layers layers;

    public AddGuiOverlayLayersEvent(BiConsumer<Identifier, Layer> sink) {
        this.layers = new Layers(sink);
    }

    public Layers getLayeredDraw() {
        return layers;
    }

    /** The HUD layers, drawn in the order added. */
    public static final class Layers {
        private final BiConsumer<Identifier, Layer> sink;

        Layers(BiConsumer<Identifier, Layer> sink) {
            this.sink = sink;
        }

        public Layers add(Identifier id, Layer layer) {
            sink.accept(id, layer);
            return this;
        }
    }

    /** Draws one HUD layer. */
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker tickCounter);
    }
}
