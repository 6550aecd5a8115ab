/*
 * Moves RenderSystem's renderer setup and frame flip onto the Vulkan backend when one was chosen.
 * initRenderer builds DEVICE from VulkanActive.backend and fills the shadowed static fields itself
 * instead of running the original. flipFrame skips its first pollEvents call and presents through
 * the active VulkanDevice instead of swapping GLFW buffers.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_11282;
import net.minecraft.class_12136;
import net.minecraft.class_12289;

import org.jspecify.annotations.Nullable;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.compat.GpuDebugOptions;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderSystem.class)
public class MixinVulkanBackendListRenderSystem {

    @Shadow private static @Nullable GpuDevice DEVICE;
    @Shadow private static String apiDescription;
    @Shadow private static @Nullable class_11282 dynamicUniforms;
    @Shadow private static class_12136 samplerCache;

    @WrapMethod(method = "initRenderer")
    private static void polydium$vulkanDevice(long window, int debugVerbosity, boolean debugSync, class_12289 shaderSourceGetter, boolean renderDebugLabels, Operation<Void> original) {
        // A null backend means no Vulkan backend was picked when the window was created, so the
        // original setup runs unchanged.
        if (VulkanActive.backend == null) {
            original.call(window, debugVerbosity, debugSync, shaderSourceGetter, renderDebugLabels);
            return;
        }
        // The three debug arguments are packed into GpuDebugOptions, while the window handle and
        // shader source getter pass straight through.
        DEVICE = VulkanActive.backend.createDevice(window, shaderSourceGetter, new GpuDebugOptions(debugVerbosity, debugSync, renderDebugLabels));
        apiDescription = DEVICE.getImplementationInformation();

        // The original initRenderer never runs on this path, so dynamicUniforms is created and
        // method_75292 is run on samplerCache here, after DEVICE is assigned.
        dynamicUniforms = new class_11282();
        samplerCache.method_75292();
    }

    @WrapWithCondition(method = "flipFrame", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;pollEvents()V", ordinal = 0))
    private static boolean polydium$pollAfterPresent() {
        // Only the first pollEvents call in flipFrame (ordinal 0) is suppressed, and only while a
        // VulkanDevice is active.
        return VulkanDevice.active == null;
    }

    @WrapOperation(method = "flipFrame", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V", remap = false))
    private static void polydium$present(long window, Operation<Void> original) {
        // presentFrame takes the place of glfwSwapBuffers, and the window handle is not used on
        // that path.
        if (VulkanDevice.active != null) VulkanDevice.active.presentFrame();
        else original.call(window);
    }
}
