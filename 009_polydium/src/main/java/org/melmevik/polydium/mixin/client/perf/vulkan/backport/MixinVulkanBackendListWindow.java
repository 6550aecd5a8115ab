/*
 * Chooses between Vulkan and OpenGL while the class_1041 window is being created, then adapts its
 * refresh, resize and swap-interval paths when Vulkan is in use. The choice is made once, just
 * before glfwCreateWindow, by setting VulkanActive.backend. The other hooks read that field and
 * VulkanDevice.active to decide whether to act. Refresh and resize both notify the device that the
 * surface changed, and both may halve two of the window's dimension fields.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import net.minecraft.class_1041;

import org.objectweb.asm.Opcodes;
import org.melmevik.polydium.client.VulkanAvailability;
import org.melmevik.polydium.vulkan.EssentialVulkan;
import org.melmevik.polydium.vulkan.SodiumExtraMac;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.VulkanBackend;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1041.class)
public class MixinVulkanBackendListWindow {
    /**
     * All four shadowed fields feed SodiumExtraMac.isHighDpi, while only field_5181 and field_5196
     * are halved by polydium$macReduce.
     */
    @Shadow private int field_5197, field_5181, field_5196, field_5182;

    /**
     * Injecting before glfwCreateWindow lets setWindowHints take effect, because GLFW window hints
     * apply to the next window created.
     */
    @Inject(method = "<init>", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow(IILjava/lang/CharSequence;JJ)J", remap = false))
    private void polydium$pickVulkan(CallbackInfo ci) {
        String why = VulkanAvailability.probe();
        // A non-null result from probe is the reason Vulkan cannot be used; it is logged and
        // VulkanActive.backend is left unassigned here, so the hooks that check it take their
        // OpenGL paths.
        if (why != null) {
            LogUtils.getLogger().info("Vulkan backend unavailable, using OpenGL: {}", why);
            return;
        }
        // Mixins are registered before the backend is built, and a non-null backend is what the
        // RenderSystem and window hooks treat as the Vulkan choice.
        EssentialVulkan.registerMixins();
        VulkanActive.backend = new VulkanBackend();
        VulkanActive.backend.setWindowHints();
    }

    @Inject(method = "method_4483", at = @At("RETURN"))
    private void polydium$macReduceRefresh(CallbackInfo ci) {
        polydium$macReduce();
    }

    /**
     * Shift AFTER the PUTFIELD runs the hook right after method_4504 stores field_5196, so the
     * check and halving below see that new value.
     */
    @Inject(method = "method_4504", at = @At(value = "FIELD", target = "Lnet/minecraft/class_1041;field_5196:I", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void polydium$macReduceResize(long hwnd, int width, int height, CallbackInfo ci) {
        polydium$macReduce();
    }

    @Unique
    private void polydium$macReduce() {
        // The surface is marked resized whenever a device exists, even if no halving follows.
        if (VulkanDevice.active != null) VulkanDevice.active.markSurfaceResized();
        // Halving needs a chosen backend, a high-DPI reading of the four fields and
        // SodiumExtraMac.enabled(). Math.max keeps each result at least 1: integer 1 / 2 is 0 but
        // stays 1, and 2561 becomes 1280.
        if (VulkanActive.backend != null
                && SodiumExtraMac.isHighDpi(field_5181, field_5196, field_5182, field_5197)
                && SodiumExtraMac.enabled()) {
            field_5181 = Math.max(1, field_5181 / 2);
            field_5196 = Math.max(1, field_5196 / 2);
        }
    }

    /**
     * With a Vulkan device, any nonzero swap interval turns vsync on and zero turns it off, and
     * glfwSwapInterval itself is skipped.
     */
    @WrapOperation(method = "method_4497", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapInterval(I)V", remap = false))
    private void polydium$vsync(int interval, Operation<Void> original) {
        if (VulkanDevice.active != null) VulkanDevice.active.setVsync(interval != 0);
        else original.call(interval);
    }
}
