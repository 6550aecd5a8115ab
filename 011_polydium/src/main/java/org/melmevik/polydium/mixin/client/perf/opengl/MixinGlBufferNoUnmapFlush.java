/*
 * Suppresses the flushMappedBufferRange call in GlBuffer.Direct's unmap runnable by always
 * returning false as the wrap condition.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.opengl.DirectStateAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Skips the explicit flush before unmap; maps no longer request explicit flushing. */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlBuffer$Direct$1")
public abstract class MixinGlBufferNoUnmapFlush {

    @WrapWithCondition(method = "run", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/DirectStateAccess;flushMappedBufferRange(IJJI)V"))
    private boolean polydium$skipFlush(DirectStateAccess dsa, int handle, long offset, long length, int usage) {
        // GL rejects a flush on a range that was not mapped with FLUSH_EXPLICIT, and
        // MixinGlBufferMapFlags drops that bit from write maps.
        return false;
    }
}
