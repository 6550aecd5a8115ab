/*
 * Tracks whether a SimpleFeatureRenderPhase has received any submit since its last clear, so
 * isEmpty can return true without running the original check. submit sets the flag at its start
 * and clear resets it at its end. isEmpty reads the flag first. The flag starts false, so a fresh
 * phase reports empty until the first submit.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.feature.phase.SimpleFeatureRenderPhase;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Answers {@link SimpleFeatureRenderPhase#isEmpty()} without walking the phase
 * when nothing has been submitted since the last clear.
 */
@Mixin(SimpleFeatureRenderPhase.class)
public class MixinEmptyFeaturePhase {
    /**
     * Set on every submit and reset only after clear completes; while it is false, isEmpty never
     * calls the original method.
     */
    @Unique
    private boolean polydium$hasSubmits;

    @ModifyVariable(method = "submit", at = @At("HEAD"), argsOnly = true)
    private SubmitNode polydium$markSubmitted(SubmitNode submit) {
        this.polydium$hasSubmits = true;
        return submit;
    }

    @Inject(method = "clear", at = @At("TAIL"))
    private void polydium$markCleared(CallbackInfo ci) {
        this.polydium$hasSubmits = false;
    }

    @WrapMethod(method = "isEmpty")
    private boolean polydium$emptyWithoutWalking(Operation<Boolean> original) {
        // Any submit since the last clear falls through to the original, which then decides
        // emptiness from the phase's actual contents.
        if (!this.polydium$hasSubmits) {
            return true;
        }
        return original.call();
    }
}
