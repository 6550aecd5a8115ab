/*
 * Drives the per-frame OutlineScissor state from class_761. method_22710 resets the state at its
 * start and reports the chain returned by method_62941 through useChain. In method_3254, the call
 * to method_68445 is wrapped in beginBlit and endBlit, which lets the render target mixin
 * recognise its draw as this blit.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.Set;

import net.minecraft.class_10151;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_761;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tracks the outline post chain per frame and marks the outline blit for scissoring. */
@Mixin(class_761.class)
public abstract class MixinOutlineScissorLevelRenderer {
    /**
     * Runs at the start of the method, before its chain lookup, so state from the previous frame
     * is cleared first.
     */
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void polydium$beginOutlineFrame(CallbackInfo ci) {
        OutlineScissor.beginFrame();
    }

    @WrapOperation(method = "method_22710", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10151;method_62941(Lnet/minecraft/class_2960;Ljava/util/Set;)Lnet/minecraft/class_279;"))
    private class_279 polydium$trackOutlineChain(class_10151 postEffectRegistry, class_2960 location, Set<class_2960> targets, Operation<class_279> original) {
        // The chain is returned unchanged; only which chain it is gets recorded.
        class_279 chain = original.call(postEffectRegistry, location, targets);
        OutlineScissor.useChain(chain);
        return chain;
    }

    @WrapOperation(method = "method_3254", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_68445(Lcom/mojang/blaze3d/textures/GpuTexture;)V"))
    private void polydium$blendInsideOutline(class_276 target, GpuTexture sharedDepthTexture, Operation<Void> original) {
        OutlineScissor.beginBlit();
        // The finally block makes sure endBlit runs even if the blit throws, so later draws are
        // not treated as part of it.
        try {
            original.call(target, sharedDepthTexture);
        } finally {
            OutlineScissor.endBlit();
        }
    }
}
