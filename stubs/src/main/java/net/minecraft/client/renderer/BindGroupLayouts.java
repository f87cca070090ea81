// Stand-in for the host's net.minecraft.client.renderer.BindGroupLayouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    private BindGroupLayouts() {
    }

    public static final BindGroupLayout GLOBALS = new BindGroupLayout("globals");
    public static final BindGroupLayout PROJECTION = new BindGroupLayout("projection");
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = new BindGroupLayout("dynamic_transforms");
    public static final BindGroupLayout SAMPLER0 = new BindGroupLayout("sampler0");
}
