/*
 * Accessor for the OutlineBufferSource field that holds its inner BufferSource, the first step of
 * the cast chain in MixinIrisShadowOutlineDrop.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OutlineBufferSource.class)
public interface OutlineBufferSourceAccessor {
    @Accessor("outlineBufferSource")
    MultiBufferSource.BufferSource polydium$bufferSource();
}
