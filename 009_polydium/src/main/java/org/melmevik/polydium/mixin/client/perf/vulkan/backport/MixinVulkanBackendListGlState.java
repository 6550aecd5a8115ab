/*
 * Wraps a fixed set of GlStateManager state setters (blend, depth test and mask, cull, scissor,
 * blend function, color mask) so each forwards to the original only while VulkanActive.active is
 * false; under Vulkan they return without touching OpenGL state. The four overloads differ only in
 * parameter shape, so each wrapper covers every target that shares its signature.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.opengl.GlStateManager;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;

// On Vulkan, silently skip GlStateManager calls.
@Mixin(GlStateManager.class)
public class MixinVulkanBackendListGlState {

    /**
     * All eight listed methods take no arguments, so one wrapper that receives only the Operation
     * covers them all.
     */
    @WrapMethod(method = {"_enableBlend", "_disableBlend", "_enableDepthTest", "_disableDepthTest", "_enableCull", "_disableCull", "_enableScissorTest", "_disableScissorTest"})
    private static void polydium$skipOnVulkan(Operation<Void> original) {
        if (!VulkanActive.active) original.call();
    }

    @WrapMethod(method = "_depthMask")
    private static void polydium$skipOnVulkan(boolean mask, Operation<Void> original) {
        if (!VulkanActive.active) original.call(mask);
    }

    /**
     * _blendFuncSeparate and _scissorBox both take four ints, which lets them share this overload;
     * the arguments pass through unchanged.
     */
    @WrapMethod(method = {"_blendFuncSeparate", "_scissorBox"})
    private static void polydium$skipOnVulkan(int a, int b, int c, int d, Operation<Void> original) {
        if (!VulkanActive.active) original.call(a, b, c, d);
    }

    @WrapMethod(method = "_colorMask")
    private static void polydium$skipOnVulkan(boolean r, boolean g, boolean b, boolean a, Operation<Void> original) {
        if (!VulkanActive.active) original.call(r, g, b, a);
    }
}
