/*
 * Mixin accessor that provides a setter for the final blockModel field of a
 * BlockDisplayEntityRenderState.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.BlockDisplayEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Replaces the final {@code blockModel} of a {@link BlockDisplayEntityRenderState}. */
@Mixin(BlockDisplayEntityRenderState.class)
public interface BlockDisplayRenderStateAccessor {

    @Mutable
    @Accessor("blockModel")
    void polydium$setBlockModel(BlockModelRenderState blockModel);
}
