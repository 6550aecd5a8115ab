/*
 * Makes the listed GlStateManager setters do nothing while the Vulkan path is active and pass each
 * call through otherwise. The setters cover blend, depth test, cull, scissor, depth mask, blend
 * function, scissor box and color mask. Handlers are overloads grouped by parameter list.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.opengl.GlStateManager;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(GlStateManager.class)
public class MixinVulkanBackendListGlState {

    @WrapMethod(method = {"_enableBlend", "_disableBlend", "_enableDepthTest", "_disableDepthTest", "_enableCull", "_disableCull", "_enableScissorTest", "_disableScissorTest"})
    private static void polydium$skipOnVulkan(Operation<Void> original) {
        if (!VulkanActive.active) original.call();
    }

    @WrapMethod(method = "_depthMask")
    private static void polydium$skipOnVulkan(boolean flag, Operation<Void> original) {
        if (!VulkanActive.active) original.call(flag);
    }

    /**
     * _blendFuncSeparate and _scissorBox share one handler because both take four ints, which are
     * forwarded in their original order.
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
