// Stand-in for the host's net.minecraft.client.renderer.SubmitNodeCollector.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Collects what a frame submits. This stand-in draws nothing: it runs each custom geometry
 * callback at once into a counting vertex consumer and keeps the totals, per render type too.
 */
public class SubmitNodeCollector {
    /** Writes the vertices of one custom geometry submit. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    private int order;
    private int submits;
    private long vertices;
    private final Map<String, Integer> submitsByType = new LinkedHashMap<>();

    /** Sets the draw order for the submits that follow. */
    public SubmitNodeCollector order(int order) {
        this.order = order;
        return this;
    }

    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        Counter counter = new Counter();
        renderer.render(pose.last(), counter);
        submits++;
        vertices += counter.count;
        submitsByType.merge(type.name(), 1, Integer::sum);
    }

    public int currentOrder() {
        return order;
    }

    public int submits() {
        return submits;
    }

    public long vertices() {
        return vertices;
    }

    /** Submits per render type name, in first-seen order. */
    public Map<String, Integer> submitsByType() {
        return submitsByType;
    }

    /** Counts the vertices it is given. */
    private static final class Counter implements VertexConsumer {
        long count;

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            count++;
            return this;
        }

        @Override
        public VertexConsumer setColor(float r, float g, float b, float a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }
    }
}
