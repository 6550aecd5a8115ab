/*
 * Chooses the Vulkan backend while the window is being constructed and keeps two window size
 * fields and vsync consistent with it. Just before glfwCreateWindow, a VulkanBackend is stored and
 * its window hints set if checkBackendAvailable reports no error; otherwise the reason is logged
 * and OpenGL stays. After method_4483 returns, and after method_4504 stores field_5196, a shared
 * step may halve field_5181 and field_5196. Swap-interval calls become a vsync flag on the active
 * VulkanDevice.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import net.minecraft.class_1041;

import org.objectweb.asm.Opcodes;
import org.melmevik.polydium.vulkan.EssentialVulkan;
import org.melmevik.polydium.vulkan.SodiumExtraMac;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.VulkanBackend;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.compat.BackendCreationException;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1041.class)
public class MixinVulkanBackendListWindow {

    @Shadow private int field_5182;
    @Shadow private int field_5197;
    @Shadow private int field_5181;
    @Shadow private int field_5196;

    /**
     * GLFW window hints affect only windows created afterwards, so they must be set before this
     * glfwCreateWindow call.
     */
    @Inject(method = "<init>", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow(IILjava/lang/CharSequence;JJ)J", remap = false))
    private void polydium$pickVulkan(CallbackInfo ci) {
        BackendCreationException err = VulkanBackend.checkBackendAvailable();
        if (err != null) {
            LogUtils.getLogger().info("Vulkan backend unavailable, using OpenGL: {}", err.getMessage());
            return;
        }
        // Vulkan mixins are registered before VulkanActive.backend is set, which is what later
        // mixins test.
        EssentialVulkan.registerMixins();
        VulkanActive.backend = new VulkanBackend();
        VulkanActive.backend.setWindowHints();
    }

    @Inject(method = "method_4483", at = @At("RETURN"))
    private void polydium$macReduceRefresh(CallbackInfo ci) {
        polydium$macReduce();
    }

    /**
     * Injecting after the PUTFIELD means the halving sees the value just stored, and that store
     * cannot overwrite the halved result.
     */
    @Inject(method = "method_4504", at = @At(value = "FIELD", target = "Lnet/minecraft/class_1041;field_5196:I", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void polydium$macReduceResize(long w, int fbWidth, int fbHeight, CallbackInfo ci) {
        polydium$macReduce();
    }

    @Unique
    private void polydium$macReduce() {
        // Without a Vulkan backend the sizes are never changed.
        if (VulkanActive.backend == null) return;
        // Halving happens only when SodiumExtraMac.isHighDpi reports true for the four fields and
        // SodiumExtraMac.enabled() is also true.
        if (!SodiumExtraMac.isHighDpi(field_5181, field_5196, field_5182, field_5197) || !SodiumExtraMac.enabled()) return;
        // Integer halving is floored at 1, so 2560 becomes 1280, 3 becomes 1 and 1 stays 1 instead
        // of 0.
        field_5181 = Math.max(1, field_5181 / 2);
        field_5196 = Math.max(1, field_5196 / 2);
    }

    @WrapOperation(method = "method_4497", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapInterval(I)V", remap = false))
    private void polydium$vsync(int interval, Operation<Void> original) {
        // Any non-zero interval turns vsync on and 0 turns it off. GLFW's swap interval is set
        // only when no VulkanDevice is active.
        if (VulkanDevice.active != null) VulkanDevice.active.setVsync(interval != 0);
        else original.call(interval);
    }
}
