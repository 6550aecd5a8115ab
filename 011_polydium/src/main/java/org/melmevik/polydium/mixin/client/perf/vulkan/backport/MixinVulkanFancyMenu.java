/*
 * Patches two FancyMenu rendering classes, which may be missing at runtime, for the Vulkan
 * backend. The shader render entry point is cut short so it reports false, and the blur-area
 * code's ThreadLocal set and remove calls are copied into the static VulkanActive.postPassScissor
 * field. Every injection uses require = 0, so a target method that does not exist is skipped
 * instead of failing.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Under Vulkan, FancyMenu's GLSL shader rendering is skipped. The scissor FancyMenu sets around its blur
 * areas is captured and published through {@link VulkanActive#postPassScissor} until it is removed again.
 */
@Pseudo
@Mixin(targets = {"de/keksuccino/fancymenu/util/rendering/glsl/GlslShaderRuntime", "de/keksuccino/fancymenu/util/rendering/GuiBlurRenderer"}, remap = false)
public class MixinVulkanFancyMenu {

    @Inject(method = {"render(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIIIFLjava/lang/String;Lde/keksuccino/fancymenu/util/rendering/glsl/GlslShaderRuntime$RenderSettings;)Z", "render(Lnet/minecraft/class_332;IIIIFLjava/lang/String;Lde/keksuccino/fancymenu/util/rendering/glsl/GlslShaderRuntime$RenderSettings;)Z"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void polydium$noGlslOnVulkan(CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value to false cancels the method before its body runs. When Vulkan
        // is inactive, the GLSL path runs unchanged.
        if (VulkanActive.active) {
            cir.setReturnValue(false);
        }
    }

    @WrapOperation(method = {"executeQueuedBlurArea_FancyMenu", "_renderBlurArea"}, at = @At(value = "INVOKE", target = "Ljava/lang/ThreadLocal;set(Ljava/lang/Object;)V"), require = 0)
    private static void polydium$setScissor(ThreadLocal<Object> local, Object scissor, Operation<Void> original) {
        // The ThreadLocal is still set first, so FancyMenu's own reads keep working. Only objects
        // that implement Scissor are published, which the companion mixin on PostPassScissor
        // provides.
        original.call(local, scissor);
        if (VulkanActive.active && scissor instanceof VulkanActive.Scissor s) VulkanActive.postPassScissor = s;
    }

    @WrapOperation(method = {"executeQueuedBlurArea_FancyMenu", "_renderBlurArea"}, at = @At(value = "INVOKE", target = "Ljava/lang/ThreadLocal;remove()V"), require = 0)
    private static void polydium$clearScissor(ThreadLocal<Object> local, Operation<Void> original) {
        original.call(local);
        // The field is cleared whether or not Vulkan is active, so a published scissor does not
        // outlive its remove call.
        VulkanActive.postPassScissor = null;
    }
}
