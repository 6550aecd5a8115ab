/*
 * Wraps the class_276.method_1237 call inside class_310.method_1523 so that, while
 * VulkanActive.active is set, MoulberryVulkan.composite decides which target that call receives.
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

// On Vulkan, blit the composited target instead of the original one when compositing yields a target.
@Mixin(value = class_310.class, priority = 1500)
public class MixinVulkanBackendListImGui {
    @WrapOperation(method = "method_1523", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_1237()V"))
    private void polydium$imguiComposite(class_276 target, Operation<Void> original) throws Throwable {
        // A null from composite falls back to the original target, as does the OpenGL path, so the
        // wrapped call always runs exactly once.
        class_276 dst = VulkanActive.active ? MoulberryVulkan.composite(target) : null;
        original.call(dst != null ? dst : target);
    }
}
