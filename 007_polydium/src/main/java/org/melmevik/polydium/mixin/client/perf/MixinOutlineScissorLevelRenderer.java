package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.textures.GpuTextureView;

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

// recompute the outline's scissor box (OutlineScissor) around the entities
// outline draws are skipped when the box is empty
@Mixin(value = class_761.class)
public abstract class MixinOutlineScissorLevelRenderer {
    // reset the outline bounds at the start of each frame
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void polydium$beginOutlineFrame(CallbackInfo ci) {
        OutlineScissor.beginFrame();
    }

    // remember which post chain is the outline chain
    @WrapOperation(method = "method_22710", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10151;method_62941(Lnet/minecraft/class_2960;Ljava/util/Set;)Lnet/minecraft/class_279;"))
    private class_279 polydium$trackOutlineChain(class_10151 shaderManager, class_2960 id, Set<class_2960> targets, Operation<class_279> original) {
        class_279 chain = original.call(shaderManager, id, targets);
        OutlineScissor.useChain(chain);
        return chain;
    }

    // mark the outline blit so its full-screen draw is limited to the outline bounds
    @WrapOperation(method = "method_3254", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_68445(Lcom/mojang/blaze3d/textures/GpuTextureView;)V"))
    private void polydium$blendInsideOutline(class_276 target, GpuTextureView output, Operation<Void> original) {
        OutlineScissor.beginBlit();
        try {
            original.call(target, output);
        } finally {
            OutlineScissor.endBlit();
        }
    }
}
