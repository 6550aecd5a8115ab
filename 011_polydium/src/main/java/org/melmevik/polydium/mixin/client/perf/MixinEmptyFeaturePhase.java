package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.feature.phase.SimpleFeatureRenderPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks whether {@link SimpleFeatureRenderPhase} received any submit since its last
 * {@code clear()}. Without one, {@code isEmpty} answers {@code true} directly instead of walking the
 * phase's renderers.
 *
 * <p>{@link MixinEmptyFeaturePhaseFrame} skips {@code executePhase} for phases without groups.
 */
@Mixin(SimpleFeatureRenderPhase.class)
public class MixinEmptyFeaturePhase {

    @Unique
    private boolean polydium$hasSubmits;

    @Inject(method = "submit", at = @At("HEAD"))
    private void polydium$markSubmitted(CallbackInfo ci) {
        this.polydium$hasSubmits = true;
    }

    @Inject(method = "clear", at = @At("TAIL"))
    private void polydium$markCleared(CallbackInfo ci) {
        this.polydium$hasSubmits = false;
    }

    @WrapMethod(method = "isEmpty")
    private boolean polydium$emptyWithoutWalking(Operation<Boolean> original) {
        if (!this.polydium$hasSubmits) {
            return true;
        }
        return original.call();
    }
}
