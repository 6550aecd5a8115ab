/*
 * Drives OutlineScissor's per-frame state from two methods of class_761. Each call of method_22710
 * first resets the frame, then hands over the post chain that method fetches. Each blit inside
 * method_3254 is bracketed so other mixins can tell a blit is under way. The order is fixed:
 * beginFrame, then useChain in the same method_22710 call, then any number of beginBlit/endBlit
 * pairs.
 */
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

/**
 * Feeds {@link OutlineScissor} from {@link class_761}: a new outline frame starts at the head of
 * {@code method_22710}, the post-chain fetched inside it is recorded, and the outline blit in
 * {@code method_3254} is marked with {@code beginBlit()}/{@code endBlit()}.
 */
@Mixin(class_761.class)
public abstract class MixinOutlineScissorLevelRenderer {
    /**
     * At HEAD, so the reset always comes before the chain fetched later in the same call is
     * recorded.
     */
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void polydium$beginOutlineFrame(CallbackInfo ci) {
        OutlineScissor.beginFrame();
    }

    @WrapOperation(method = "method_22710",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10151;method_62941(Lnet/minecraft/class_2960;Ljava/util/Set;)Lnet/minecraft/class_279;"))
    private class_279 polydium$trackOutlineChain(class_10151 shaderManager, class_2960 id, Set<class_2960> targets,
                                                 Operation<class_279> original) {
        // The chain is returned unchanged, so the original behaviour stays the same and
        // OutlineScissor only records which chain is in use.
        class_279 chain = original.call(shaderManager, id, targets);
        OutlineScissor.useChain(chain);
        return chain;
    }

    @WrapOperation(method = "method_3254",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_68445(Lcom/mojang/blaze3d/textures/GpuTextureView;)V"))
    private void polydium$blendInsideOutline(class_276 target, GpuTextureView output, Operation<Void> original) {
        OutlineScissor.beginBlit();
        // The finally block makes endBlit run even when the original call throws, so the blit
        // state cannot stay set and affect later method_68445 calls.
        try {
            original.call(target, output);
        } finally {
            OutlineScissor.endBlit();
        }
    }
}
