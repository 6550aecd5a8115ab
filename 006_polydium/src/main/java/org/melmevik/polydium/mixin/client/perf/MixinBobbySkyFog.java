/*
 * Uses MixinSquared to inject at the head of Bobby's clampMaxValue handler on LevelRenderer. The
 * raised priority lets that handler already be merged when this mixin applies.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.bawnorton.mixinsquared.TargetHandler;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.LevelRenderer;

import org.melmevik.polydium.compat.BobbySkyFog;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelRenderer.class, priority = 1500)
public abstract class MixinBobbySkyFog {
    // Skips Bobby's clampMaxValue handler and returns the fog buffer unchanged unless the fog was updated.
    @TargetHandler(mixin = "de.johni0702.minecraft.bobby.mixin.LevelRendererMixin", name = "clampMaxValue")
    @Inject(method = "@MixinSquared:Handler", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void polydium$keepFogUnlessUpdated(GpuBufferSlice fogBuffer, CallbackInfoReturnable<GpuBufferSlice> cir) {
        // BobbySkyFog.updated is a static flag set elsewhere. While it is false the handler is
        // cancelled before its body runs.
        if (!BobbySkyFog.updated) {
            cir.setReturnValue(fogBuffer);
        }
    }
}
