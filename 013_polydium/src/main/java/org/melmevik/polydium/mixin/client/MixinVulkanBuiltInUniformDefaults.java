/*
 * Gives Vulkan render passes a fallback for four built-in uniform names while they push
 * descriptors. The wrapped map lookup runs first, and only a null result is matched against the
 * RenderSystem's current buffers.
 */
package org.melmevik.polydium.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.util.HashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Supplies the RenderSystem's Projection, Fog, Lighting and Globals buffers
 * when a Vulkan render pass has no binding of its own for them.
 *
 * Only a missing binding falls through to the RenderSystem; the binding the
 * caller chose always wins.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanBuiltInUniformDefaults {

    /**
     * Wraps only the second HashMap.get call in pushDescriptors; the first is left untouched.
     */
    @WrapOperation(
        method = "pushDescriptors",
        at = @At(value = "INVOKE", target = "Ljava/util/HashMap;get(Ljava/lang/Object;)Ljava/lang/Object;", ordinal = 1)
    )
    private Object polydium$defaultBuiltIn(HashMap<Object, Object> uniforms, Object name, Operation<Object> original) {
        Object binding = original.call(uniforms, name);
        // The key is cast to String, so this lookup is assumed to be keyed by uniform names. A
        // null from both the map and the fallback stays null.
        return binding != null ? binding : polydium$builtIn((String) name);
    }

    @Unique
    private static Object polydium$builtIn(String name) {
        // Each built-in name maps to the RenderSystem buffer current at the moment the descriptors
        // are pushed.
        return switch (name) {
            case "Projection" -> RenderSystem.getProjectionMatrixBuffer();
            case "Fog" -> RenderSystem.getShaderFog();
            case "Lighting" -> RenderSystem.getShaderLights();
            case "Globals" -> {
                GpuBuffer globals = RenderSystem.getGlobalSettingsUniform();
                // Globals is handed over as a slice of the whole buffer; if the RenderSystem has
                // none yet, the binding stays missing.
                yield globals != null ? globals.slice() : null;
            }
            // Names other than the four built-ins get no default.
            default -> null;
        };
    }
}
