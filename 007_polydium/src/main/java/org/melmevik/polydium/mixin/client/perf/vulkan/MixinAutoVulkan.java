package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_128;
import net.minecraft.class_310;
import net.minecraft.class_315;

import org.melmevik.polydium.early.EarlyVulkan;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The automatic Vulkan switch: once Minecraft is up, finish the switch, or
 * undo it if Vulkan did not come up.
 */
@Mixin(class_310.class)
public abstract class MixinAutoVulkan {
    @Shadow @Final public class_315 field_1690;

    @Shadow private boolean field_45900;

    /**
     * Once Minecraft is up, undo a pending automatic switch if Vulkan did not
     * become active, otherwise finish it.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$undoFailedVulkan(CallbackInfo ci) {
        if (!EarlyVulkan.switchPending()) return;
        if (EarlyVulkan.vulkanAtStartup() && !VulkanActive.active) {
            // Vulkan was expected at startup but is not active: record the
            // failure and go back to the default API.
            EarlyVulkan.markFailed("automatic Vulkan switch failed");
            EarlyVulkan.setGraphicsApi("default");
        } else {
            EarlyVulkan.finishSwitch();
        }
    }

    /**
     * A crash that is not a render crash is not treated as a Vulkan failure:
     * the Vulkan choice is kept and the start is marked clean.
     */
    @Inject(method = "method_61962(Ljava/io/File;Lnet/minecraft/class_128;)I",
        at = @At("HEAD"))
    private static void polydium$keepVulkanOnJavaCrash(CallbackInfoReturnable<Integer> cir,
            @Local(argsOnly = true) class_128 crash) {
        if (EarlyVulkan.renderCrash(crash.method_564())) return;

        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1690 != null) mc.field_1690.field_55851 = true;
        EarlyVulkan.markStartClean();
    }

    /**
     * When no reload is pending, keep the Vulkan choice and write the options.
     */
    @Inject(method = "method_1592",
        at = @At("HEAD"))
    private void polydium$keepVulkanOnLoadingClose(CallbackInfo ci) {
        if (field_45900 || field_1690 == null) return;
        field_1690.field_55851 = true;
        field_1690.method_1640();
    }
}
