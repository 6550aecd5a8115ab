/*
 * Hooks Minecraft's lifecycle to settle an automatic Vulkan switch tracked by EarlyVulkan. At the
 * end of construction the pending switch is retried, undone or finished; right after renderer
 * init, Vulkan alongside streamproof is refused. A crash report not caused by rendering, the end
 * of loading, and quitting before loading finished all clear the Vulkan start marker, and the
 * non-crash paths also set options.startedCleanly, so these exits are not counted as a failed
 * Vulkan start.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.sugar.Local;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.melmevik.polydium.early.EarlyVulkan;
import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MixinAutoVulkan {

    @Shadow @Final public Options options;
    @Shadow private boolean gameLoadFinished;

    /**
     * Keep an automatic Vulkan switch that failed, or that landed on an integrated GPU, from reporting as success:
     * it is marked failed and the graphics API goes back to the default.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$undoFailedVulkan(final CallbackInfo ci) {
        // When sodium blocks Vulkan only the retry path runs, and none of the checks below are
        // made.
        if (PolydiumMixinPlugin.SODIUM_BLOCKS_VULKAN) {
            EarlyVulkan.retrySodiumBlockedFailure();
            return;
        }
        // Without a pending switch there is nothing to judge.
        if (!EarlyVulkan.switchPending()) return;

        // Vulkan was requested at startup yet is not active: the switch failed.
        if (EarlyVulkan.vulkanAtStartup() && !VulkanActive.active) {
            EarlyVulkan.markFailed("automatic Vulkan switch failed");
            EarlyVulkan.setGraphicsApi("default");
            return;
        }

        // Apple ARM machines are exempt from the integrated GPU check.
        if (EarlyVulkan.vulkanAtStartup() && VulkanActive.integrated && !EarlyVulkan.appleArm()) {
            EarlyVulkan.markFailed("automatic Vulkan switch picked an integrated GPU");
            EarlyVulkan.setGraphicsApi("default");
            return;
        }

        // Reached only when neither failure case matched.
        EarlyVulkan.finishSwitch();
    }

    /**
     * Refuses to run Vulkan alongside streamproof. The start is marked clean first, so the refusal is not
     * taken for a Vulkan crash.
     */
    @Inject(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;initRenderer", shift = At.Shift.AFTER))
    private void polydium$refuseStreamproof(final CallbackInfo ci) {
        if (VulkanActive.active && FabricLoader.getInstance().isModLoaded("streamproof")) {
            // The clean start is saved before the throw, because the exception aborts construction
            // and nothing after it runs.
            this.options.startedCleanly = true;
            this.options.save();
            EarlyVulkan.markVulkanStart(false);
            throw new IllegalStateException(EarlyVulkan.streamproofOnVulkan());
        }
    }

    /**
     * A crash report whose exception is not a render crash marks the start clean, so it is not blamed on Vulkan.
     */
    @Inject(method = "saveReport(Ljava/io/File;Lnet/minecraft/CrashReport;)I", at = @At("HEAD"))
    private static void polydium$keepVulkanOnJavaCrash(final CallbackInfoReturnable<Integer> cir, @Local(argsOnly = true) final CrashReport crash) {
        // Render crashes return here, leaving the start unclean.
        if (EarlyVulkan.renderCrash(crash.getException())) return;
        final Minecraft mc = Minecraft.getInstance();
        // A crash can be reported before the client or its options exist, hence both null checks.
        if (mc != null && mc.options != null) mc.options.startedCleanly = true;
        EarlyVulkan.markStartClean();
    }

    /** Loading finished, so the Vulkan start is over; if Vulkan is active it is recorded as working. */
    @Inject(method = "onGameLoadFinished", at = @At("TAIL"))
    private void polydium$finishVulkanStart(final CallbackInfo ci) {
        EarlyVulkan.markVulkanStart(false);
        if (VulkanActive.active) EarlyVulkan.markVulkanWorked();
    }

    /**
     * Quitting before loading finished is not a failed Vulkan start.
     */
    @Inject(method = "stop", at = @At("HEAD"))
    private void polydium$keepVulkanOnLoadingClose(final CallbackInfo ci) {
        // After loading finished, or before options exist, the stop is left to normal handling.
        if (this.gameLoadFinished || this.options == null) return;
        this.options.startedCleanly = true;
        this.options.save();
        EarlyVulkan.markVulkanStart(false);
    }
}
