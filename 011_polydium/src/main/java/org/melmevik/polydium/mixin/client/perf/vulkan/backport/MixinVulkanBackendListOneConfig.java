/*
 * While Vulkan is active, draws SkiaCtx.INSTANCE just before method_1523 calls method_1237 on its
 * render target.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.class_310;

import org.melmevik.oneconfig.internal.ui.compose.SkiaCtx;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class MixinVulkanBackendListOneConfig {

    /**
     * With no shift, the callback runs immediately ahead of each matching method_1237 call in
     * method_1523.
     */
    @Inject(method = "method_1523", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_1237()V"))
    private void polydium$drawSkiaBeforePresent(boolean tick, CallbackInfo ci) {
        if (VulkanActive.active) {
            SkiaCtx.INSTANCE.draw();
        }
    }
}
