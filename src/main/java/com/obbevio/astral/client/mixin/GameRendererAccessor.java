/*
 * Mixin accessor onto the game renderer: one invoker loads a post-processing effect by resource
 * id, and one accessor reads the post chain it currently holds.
 */
package com.obbevio.astral.client.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link GameRenderer}'s post effect loading and its current {@link PostChain}.
 */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {

	@Invoker("loadEffect")
	void astral$loadEffect(ResourceLocation id);

	@Accessor("postEffect")
	PostChain astral$postEffect();
}
