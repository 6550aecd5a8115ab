/*
 * Mixin accessor that provides a setter for the final frameModel field of an ItemFrameRenderState.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Replaces the final {@code frameModel} of an {@link ItemFrameRenderState}. */
@Mixin(ItemFrameRenderState.class)
public interface ItemFrameRenderStateAccessor {

    @Mutable
    @Accessor("frameModel")
    void polydium$setFrameModel(BlockModelRenderState frameModel);
}
