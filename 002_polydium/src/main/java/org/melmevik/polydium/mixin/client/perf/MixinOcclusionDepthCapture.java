/*
 * Just before method_62214 calls method_62207, captures class_310.method_1551().method_1522() into
 * OcclusionDepth, but only when OcclusionDepth.canCapture() allows it. Priority 900 applies this
 * mixin ahead of default-priority mixins on class_761.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_310;
import net.minecraft.class_761;

import org.melmevik.polydium.client.perf.OcclusionDepth;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the opaque depth the occlusion cull tests against.
 */
@Mixin(value = class_761.class, priority = 900)
public abstract class MixinOcclusionDepthCapture {

    @Inject(
        method = "method_62214",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_761;method_62207(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_4184;Lnet/minecraft/class_9779;Ljava/util/List;)V"
        )
    )
    private void polydium$captureOpaqueDepth(CallbackInfo ci) {
        // No capture is taken on calls the check rejects.
        if (OcclusionDepth.canCapture()) {
            OcclusionDepth.capture(class_310.method_1551().method_1522());
        }
    }
}
