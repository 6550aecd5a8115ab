/*
 * Routes RenderSystem startup and frame presentation to the Vulkan backend when one was chosen.
 * When VulkanActive.backend is set, initRenderer is replaced wholesale: the backend creates the
 * GpuDevice, and the shadowed statics are filled in by hand. In flipFrame, the GLFW buffer swap
 * becomes VulkanDevice.presentFrame, and the first pollEvents call is skipped while a Vulkan
 * device is active.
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

    /**
     * The Vulkan path writes these shadowed statics directly because it skips the original
     * initRenderer body.
     */
    @Shadow private static @Nullable GpuDevice DEVICE;
    @Shadow private static String apiDescription;
    @Shadow private static @Nullable class_11282 dynamicUniforms;
    @Shadow private static class_12136 samplerCache;

    @WrapMethod(method = "initRenderer")
    private static void polydium$vulkanDevice(final long window, final int debugVerbosity, final boolean synchronousLogs, final class_12289 defaultShaderSource, final boolean renderDebugLabels, Operation<Void> original) {
        // With no backend chosen, the original runs with its own arguments and nothing below
        // executes.
        if (VulkanActive.backend == null) {
            original.call(window, debugVerbosity, synchronousLogs, defaultShaderSource, renderDebugLabels);
            return;
        }
        // The three debug arguments are bundled into GpuDebugOptions, while the window and shader
        // source pass straight to the backend.
        DEVICE = VulkanActive.backend.createDevice(
            window, defaultShaderSource, new GpuDebugOptions(debugVerbosity, synchronousLogs, renderDebugLabels)
        );
        // apiDescription is read from DEVICE, so it has to follow device creation.
        apiDescription = DEVICE.getImplementationInformation();
        dynamicUniforms = new class_11282();
        samplerCache.method_75292();
    }

    /**
     * ordinal = 0 targets only the first pollEvents call in flipFrame; returning false skips it
     * while a Vulkan device is active, and otherwise the call runs normally.
     */
    @WrapWithCondition(method = "flipFrame", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;pollEvents()V", ordinal = 0))
    private static boolean polydium$pollAfterPresent() {
        return VulkanDevice.active == null;
    }

    /**
     * remap = false because the GLFW target is a library method outside the game's mapped names.
     */
    @WrapOperation(method = "flipFrame", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V", remap = false))
    private static void polydium$present(long window, Operation<Void> original) {
        if (VulkanDevice.active != null) VulkanDevice.active.presentFrame();
        else original.call(window);
    }
}
