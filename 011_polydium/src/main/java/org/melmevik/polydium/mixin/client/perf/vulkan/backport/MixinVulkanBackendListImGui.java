/*
 * While Vulkan is active, the target passed to method_1237 inside class_310's method_1523 may be
 * swapped for one that MoulberryVulkan.composite returns.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.melmevik.polydium.vulkan.MoulberryVulkan;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Priority 1500 applies this mixin after mixins on class_310 that use the default priority of
 * 1000.
 */
@Mixin(value = class_310.class, priority = 1500)
public class MixinVulkanBackendListImGui {

    @WrapOperation(method = "method_1523", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_1237()V"))
    private void polydium$imguiComposite(class_276 instance, Operation<Void> original) throws Throwable {
        // A null from composite, or an inactive Vulkan path, keeps the original instance, so the
        // call always runs exactly once.
        class_276 composite = VulkanActive.active ? MoulberryVulkan.composite(instance) : null;
        original.call(composite != null ? composite : instance);
    }
}
