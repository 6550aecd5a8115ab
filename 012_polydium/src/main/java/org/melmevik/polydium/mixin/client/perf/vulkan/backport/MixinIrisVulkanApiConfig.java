/*
 * Wraps Iris's public config API so external shader toggles cannot take effect while the Vulkan
 * gate is applied.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.melmevik.polydium.vulkan.IrisVulkanGate;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 Once {@link IrisVulkanGate} has been applied, Iris's API reports shaders as disabled and
 ignores requests to enable or apply them.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.apiimpl.IrisApiV0ConfigImpl", remap = false)
public class MixinIrisVulkanApiConfig {

    @WrapMethod(method = "areShadersEnabled")
    private boolean polydium$vulkan(Operation<Boolean> original) {
        // Short-circuits, so the real query is not called at all once the gate is applied.
        return !IrisVulkanGate.applied && original.call();
    }

    @WrapMethod(method = "setShadersEnabledAndApply")
    private void polydium$vulkan(boolean enabled, Operation<Void> original) {
        // The request is dropped silently, with no error and no state change.
        if (!IrisVulkanGate.applied) {
            original.call(enabled);
        }
    }
}
