/*
 * Swaps Iris's Mod Menu config-screen factory for IrisVulkan.modMenuFactory while
 * IrisVulkanGate.applied is set, and otherwise returns the original factory. @Coerce lets the
 * return type be plain Object.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.melmevik.polydium.vulkan.IrisVulkan;
import org.melmevik.polydium.vulkan.IrisVulkanGate;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/compat/modmenu/ModMenuIntegration", remap = false)
public class MixinIrisVulkanModMenu {
    @WrapMethod(method = "getModConfigScreenFactory")
    private @Coerce Object polydium$vulkan(Operation<Object> original)
        throws ClassNotFoundException {
        // Passes this mixin class's loader to modMenuFactory. Any ClassNotFoundException it throws
        // propagates out of getModConfigScreenFactory.
        return IrisVulkanGate.applied ? IrisVulkan.modMenuFactory(getClass().getClassLoader())
            : original.call();
    }
}
