/*
 * Checks, once the GPU device exists, whether an automatic switch to Vulkan actually took effect,
 * and decides which crashes or exits still count as a clean start. The device hook acts only while
 * an EarlyVulkan switch is pending and no graphics API is forced by the game config. If another
 * backend was started, the hook resets the preference to the default. The crash and stop hooks set
 * the clean-start flag, so a crash outside rendering or quitting during loading does not count
 * against Vulkan.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.device.GpuDevice;

import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.client.main.GameConfig;

import org.melmevik.polydium.early.EarlyVulkan;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MixinAutoVulkan {
    @Shadow @Final
    public Options options;

    @Shadow
    private boolean gameLoadFinished;

    @ModifyArg(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;initRenderer"))
    private GpuDevice polydium$undoFailedVulkan(GpuDevice device, @Local(argsOnly = true) GameConfig config) {
        // A forced API or no pending switch leaves the preference alone; the device itself is
        // never replaced by this hook.
        if (config.game.forcedGraphicsApi != null || !EarlyVulkan.switchPending()) return device;
        if (
            options.preferredGraphicsBackend().get() == PreferredGraphicsApi.VULKAN &&
            !"Vulkan".equalsIgnoreCase(device.getDeviceInfo().backendName())
        ) {
            EarlyVulkan.logReset("automatic Vulkan switch failed, started on %s".formatted(device.getDeviceInfo().backendName()));
            // Saving right away keeps the reset even if startup goes on to crash.
            options.preferredGraphicsBackend().set(PreferredGraphicsApi.DEFAULT);
            options.save();
        }
        // Reached on both the success and the failure path, so the pending switch is settled once
        // the renderer starts.
        EarlyVulkan.finishSwitch();
        return device;
    }

    /**
     * A crash whose cause is not classified as a render crash counts as a clean start, so the
     * Vulkan preference is kept.
     */
    @Inject(method = "saveReport(Ljava/io/File;Lnet/minecraft/CrashReport;I)I", at = @At("HEAD"))
    private static void polydium$keepVulkanOnJavaCrash(
        CallbackInfoReturnable<Integer> callback, @Local(argsOnly = true) CrashReport crash
    ) {
        if (EarlyVulkan.renderCrash(crash.getException())) return;
        final var minecraft = Minecraft.getInstance();
        // The null checks let this run when a report is saved before the client or its options
        // exist.
        if (minecraft != null && minecraft.options != null) minecraft.options.startedCleanly = true;
        EarlyVulkan.markStartClean();
    }

    /**
     * Closing the game before loading finished is saved as a clean start.
     */
    @Inject(method = "stop", at = @At("HEAD"))
    private void polydium$keepVulkanOnLoadingClose(CallbackInfo callback) {
        if (gameLoadFinished || options == null) return;
        options.startedCleanly = true;
        options.save();
    }
}
