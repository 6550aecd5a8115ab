/*
 * While IrisVulkanGate.applied is set, Iris's config API reports shaders as disabled and ignores
 * requests to enable or apply them. When the gate is not set, both calls go to the original
 * unchanged. @Pseudo lets this load when Iris is absent.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.melmevik.polydium.vulkan.IrisVulkanGate;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/apiimpl/IrisApiV0ConfigImpl", remap = false)
public class MixinIrisVulkanApiConfig {

    @WrapMethod(method = "areShadersEnabled")
    private boolean polydium$vulkan(Operation<Boolean> original) {
        // The && short-circuits, so the original is never called while the gate is applied.
        return !IrisVulkanGate.applied && original.call();
    }

    @WrapMethod(method = "setShadersEnabledAndApply")
    private void polydium$vulkan(boolean enabled, Operation<Void> original) {
        // Both enabling and disabling are dropped while the gate is applied, not only enabling.
        if (!IrisVulkanGate.applied) original.call(enabled);
    }
}
