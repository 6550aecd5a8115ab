/*
 * Short-circuits Bobby's fog clamp handler, which MixinSquared lets this mixin target by name. The
 * fog buffer passes through unchanged whenever BobbySkyFog.updated is false.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.bawnorton.mixinsquared.TargetHandler;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.LevelRenderer;

import org.melmevik.polydium.compat.BobbySkyFog;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips Bobby's {@code clampMaxValue} fog handler and hands the fog buffer
 * back unchanged unless {@link BobbySkyFog#updated} is set.
 */
@Mixin(value = LevelRenderer.class, priority = 1500)
public abstract class MixinBobbySkyFog {

    /**
     * Zero require and expect keep loading from failing when Bobby or its handler is absent.
     */
    @TargetHandler(
        mixin = "de.johni0702.minecraft.bobby.mixin.LevelRendererMixin",
        name = "clampMaxValue"
    )
    @Inject(
        method = "@MixinSquared:Handler",
        at = @At("HEAD"),
        cancellable = true,
        require = 0, expect = 0
    )
    private void polydium$keepFogUnlessUpdated(GpuBufferSlice fogBuffer, CallbackInfoReturnable<GpuBufferSlice> cir) {
        if (!BobbySkyFog.updated) {
            // Setting the return value cancels the handler at its head, so its own clamping never
            // runs for this call.
            cir.setReturnValue(fogBuffer);
        }
    }
}
