// Stand-in for the host's com.mojang.renderpearl.api.pipeline.RenderPipeline.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** The fixed state of one kind of draw, kept as plain values. */
public final class RenderPipeline {
    private final Identifier location;
    private final List<BindGroupLayout> layouts;
    private final ColorTargetState colorTarget;
    private final PrimitiveTopology topology;
    private final DepthStencilState depthStencil;
    private final boolean cull;
    private final String vertexShader;
    private final String fragmentShader;
    private final VertexFormat vertexFormat;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.layouts = List.copyOf(b.layouts);
        this.colorTarget = b.colorTarget;
        this.topology = b.topology;
        this.depthStencil = b.depthStencil;
        this.cull = b.cull;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.vertexFormat = b.vertexFormat;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() { return location; }
    public List<BindGroupLayout> getBindGroupLayouts() { return layouts; }
    public ColorTargetState getColorTargetState() { return colorTarget; }
    public PrimitiveTopology getPrimitiveTopology() { return topology; }
    public DepthStencilState getDepthStencilState() { return depthStencil; }
    public boolean isCull() { return cull; }
    public String getVertexShader() { return vertexShader; }
    public String getFragmentShader() { return fragmentShader; }
    public VertexFormat getVertexFormat() { return vertexFormat; }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    public static final class Builder {
        private Identifier location;
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private ColorTargetState colorTarget;
        private PrimitiveTopology topology = PrimitiveTopology.QUADS;
        private DepthStencilState depthStencil;
        private boolean cull = true;
        private String vertexShader;
        private String fragmentShader;
        private VertexFormat vertexFormat;

        private Builder() {
        }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTarget = state; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencil = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withVertexShader(String shader) { this.vertexShader = shader; return this; }
        public Builder withFragmentShader(String shader) { this.fragmentShader = shader; return this; }
        /** Only binding slot 0 is kept. */
        public Builder withVertexBinding(int slot, VertexFormat format) { this.vertexFormat = format; return this; }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
