package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.feature.phase.TranslucentFeatureRenderPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Translucent features at equal distance are ordered by their index, so their draw order stays stable.
@Mixin(TranslucentFeatureRenderPhase.class)
public abstract class MixinTranslucentFeatureStableSort {
    @ModifyReturnValue(
        method = "lambda$sortIndices$0",
        at = @At("RETURN")
    )
    private int polydium$tieBreakOnIndex(final int result, final int left, final int right) {
        return result != 0 ? result : Integer.compare(left, right);
    }
}
