package com.obbevio.astral.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.obbevio.astral.AstralOrdnance;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * The render types {@link Draw} submits through, all built on the renderpearl {@link RenderPipeline} path.
 *
 * <p>Render types are cached: one colour pipeline per {@link Draw.Mode} and depth option, plus one textured
 * pipeline per texture. They are created through {@code RenderType.create}, reached by reflection (see
 * {@link #create}).</p>
 */
public final class AstralRenderTypes {

    private AstralRenderTypes() {
    }

    private static final Map<String, RenderType> COLOR = new HashMap<>();
    private static final Map<Identifier, RenderType> TEXTURED = new HashMap<>();
    private static Method create;

    /**
     * {@code RenderType.create} is not public, so it is looked up once by reflection and cached.
     */
    private static RenderType create(String name, RenderSetup setup) {
        try {
            if (create == null) {
                create = RenderType.class.getDeclaredMethod("create", String.class, RenderSetup.class);
                create.setAccessible(true);
            }
            // Every name gets the "astralordnance_" prefix, so "add_nodepth" is created as
            // "astralordnance_add_nodepth".
            return (RenderType) create.invoke(null, "astralordnance_" + name, setup);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Astral Ordnance could not create its render type " + name, e);
        }
    }

    /** The common pipeline root: quad topology, backface culling off, depth test and write as requested. */
    private static RenderPipeline.Builder base(String name, BlendFunction blend, boolean test, boolean write) {
        return RenderPipeline.builder()
                .withLocation(AstralOrdnance.id("pipeline/" + name))
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withColorTargetState(new ColorTargetState(blend))
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(test ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS, write))
                .withCull(false);
    }

    /** The colour-path render type for a {@link Draw.Mode} - cached per mode and depth option.
     *  @param test the depth test: {@code true} for normal occlusion, {@code false} to draw through other geometry. */
    public static RenderType color(Draw.Mode mode, boolean test) {
        // The key is also the pipeline location and render type name. ADD with test false gives
        // "add_nodepth"; with test true it gives just "add".
        String name = mode.name().toLowerCase(Locale.ROOT) + (test ? "" : "_nodepth");
        return COLOR.computeIfAbsent(name, n -> {
            BlendFunction blend = mode == Draw.Mode.ADD ? BlendFunction.LIGHTNING : BlendFunction.TRANSLUCENT;
            // Only SOLID writes depth. The blended modes leave it untouched, so one blended quad
            // does not occlude others drawn after it.
            RenderPipeline pipeline = base(n, blend, test, mode == Draw.Mode.SOLID)
                    .withVertexShader("core/position_color")
                    .withFragmentShader("core/position_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .build();
            return create(n, RenderSetup.builder(pipeline).createRenderSetup());
        });
    }

    /** The textured render type for a texture - one pipeline per texture, cached by it. */
    public static RenderType textured(Identifier texture) {
        return TEXTURED.computeIfAbsent(texture, t -> {
            // Each texture gets its own pipeline, all at the location "pipeline/textured", with
            // depth test and write always on.
            RenderPipeline pipeline = base("textured", BlendFunction.TRANSLUCENT, true, true)
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexShader("core/position_tex_color")
                    .withFragmentShader("core/position_tex_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .build();
            // The name uses the texture path alone, with slashes turned to underscores:
            // "textures/fx/spark.png" becomes "textured_textures_fx_spark.png".
            return create("textured_" + t.getPath().replace('/', '_'),
                    RenderSetup.builder(pipeline).withTexture("Sampler0", t).createRenderSetup());
        });
    }
}
