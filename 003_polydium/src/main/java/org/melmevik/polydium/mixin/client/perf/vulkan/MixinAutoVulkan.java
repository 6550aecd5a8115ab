/*
 * Decides across restarts whether the preferred graphics API stays on Vulkan, using start markers
 * kept by EarlyVulkan. In the Minecraft constructor, polydium$markVulkanStart records whether this
 * start tries Vulkan, and polydium$finishVulkanStart clears that marker once loading finishes and
 * records a working Vulkan start. On the next start, vanilla's reset after an unfinished startup
 * is intercepted. It is skipped if the unfinished start was not Vulkan, replaced by one OpenGL
 * start if Vulkan had worked before, and otherwise allowed. Crash reports that are not render
 * crashes, and closing during loading, count as clean starts.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceType;
import com.mojang.renderpearl.api.device.GpuBackend;
import com.mojang.renderpearl.api.device.GpuDevice;

import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.client.main.GameConfig;

import org.melmevik.polydium.early.EarlyVulkan;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Part of "Auto Vulkan": tracks Vulkan startups and reverts the preferred graphics API when a Vulkan start fails.
 */
@Mixin(Minecraft.class)
public abstract class MixinAutoVulkan {
    @Shadow @Final public Options options;
    @Shadow private boolean gameLoadFinished;

    // Set when the last Vulkan startup did not finish: this start uses OpenGL once.
    @Unique private static boolean polydium$openGlOnce;

    /** Vulkan start failed and setting is reverted to Default. */
    @ModifyArg(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;initRenderer"))
    private GpuDevice polydium$undoFailedVulkan(GpuDevice device, @Local(argsOnly = true) GameConfig config) {
        // Runs on the freshly created device before RenderSystem.initRenderer receives it. The
        // device always passes through unchanged; only the options and EarlyVulkan state change.
        if (config.game.forcedGraphicsApi != null)
            return device; // an explicitly forced graphics API beats automatic detection.

        if (polydium$openGlOnce || !EarlyVulkan.switchPending())
            return device; // OpenGL-once start, or no switch pending.

        // A Vulkan preference that still produced a non-Vulkan backend means the switch did not
        // take. The preference goes back to Default and is saved at once, so the next start does
        // not try Vulkan again.
        if (options.preferredGraphicsBackend().get() == PreferredGraphicsApi.VULKAN
                && !"Vulkan".equalsIgnoreCase(device.getDeviceInfo().backendName())) {
            org.melmevik.polydium.early.EarlyVulkan.markFailed("automatic Vulkan switch failed, started on " + device.getDeviceInfo().backendName());
            options.preferredGraphicsBackend().set(PreferredGraphicsApi.DEFAULT);
            options.save();
            return device;
        }

        // An integrated GPU on Vulkan is also rejected, unless EarlyVulkan.appleArm() is true.
        if (options.preferredGraphicsBackend().get() == PreferredGraphicsApi.VULKAN
                && device.getDeviceInfo().type() == DeviceType.INTEGRATED
                && !org.melmevik.polydium.early.EarlyVulkan.appleArm()) {
            org.melmevik.polydium.early.EarlyVulkan.markFailed("automatic Vulkan switch picked integrated GPU "
                    + device.getDeviceInfo().name());
            options.preferredGraphicsBackend().set(PreferredGraphicsApi.DEFAULT);
            options.save();
            return device;
        }

        if (options.preferredGraphicsBackend().get() == PreferredGraphicsApi.VULKAN)
            org.melmevik.polydium.early.EarlyVulkan.setGraphicsApi("vulkan");

        // Reached only when no failure branch returned, so finishSwitch runs just for an accepted
        // switch.
        org.melmevik.polydium.early.EarlyVulkan.finishSwitch();
        return device;
    }

    /** Refuses to start with streamproof on Vulkan. */
    @Inject(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;initRenderer", shift = At.Shift.AFTER))
    private void polydium$refuseStreamproof(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Runs right after initRenderer. startedCleanly is set and saved, and the start marker
        // cleared, before throwing, so this deliberate abort is not later read as an unfinished
        // startup.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("streamproof")
                && "Vulkan".equalsIgnoreCase(RenderSystem.getDevice().getDeviceInfo().backendName())) {
            this.options.startedCleanly = true;
            this.options.save();
            org.melmevik.polydium.early.EarlyVulkan.markVulkanStart(false);
            throw new IllegalStateException(org.melmevik.polydium.early.EarlyVulkan.streamproofOnVulkan());
        }
    }

    /** Vulkan start is not demonstrated as successful and reverts to Default. */
    @WrapOperation(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;set(Ljava/lang/Object;)V", ordinal = 0),
        slice = @Slice(
            from = @At(value = "CONSTANT", args = "stringValue=Detected unexpected shutdown during last game startup: resetting preferred graphics API to Default")))
    private void polydium$markVanillaReset(OptionInstance<Object> option, Object value, Operation<Void> original) {
        // Wraps the first OptionInstance.set after vanilla's reset-to-Default message. Returning
        // without calling original leaves the preferred API unchanged.
        if (!org.melmevik.polydium.early.EarlyVulkan.vulkanStartUnfinished()) { // it was an OpenGL start.
            org.slf4j.LoggerFactory.getLogger("polydium/vulkan").info("Keeping Vulkan: the unfinished startup was not a Vulkan start");
            return;
        }

        // When consumeVulkanWorked returns true, this start runs once on OpenGL with Vulkan kept
        // selected. The static flag is read by polydium$markVulkanStart, which swaps in OPENGL,
        // and by polydium$undoFailedVulkan, which then returns early.
        if (org.melmevik.polydium.early.EarlyVulkan.consumeVulkanWorked()) {
            org.slf4j.LoggerFactory.getLogger("polydium/vulkan").warn(
                    "Last Vulkan startup did not finish: starting on OpenGL once, keeping Vulkan selected");
            polydium$openGlOnce = true;
            return;
        }

        org.melmevik.polydium.early.EarlyVulkan.markFailed("last game startup did not finish");

        original.call(option, value);
    }

    /** Be able to differentiate from GL and Vulkan boot/startups using EarlyVulkan. */
    @WrapOperation(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/PreferredGraphicsApi;getBackendsToTry()[Lcom/mojang/renderpearl/api/device/GpuBackend;"))
    private GpuBackend[] polydium$markVulkanStart(PreferredGraphicsApi api, Operation<GpuBackend[]> original) {
        // Forcing OPENGL here also makes the marker below record a non-Vulkan start, so an
        // unfinished OpenGL-once start is not counted against Vulkan.
        if (polydium$openGlOnce)
            api = PreferredGraphicsApi.OPENGL;

        org.melmevik.polydium.early.EarlyVulkan.markVulkanStart(api == PreferredGraphicsApi.VULKAN);
        return original.call(api);
    }

    /** Startup finished: clears the start marker and records a working Vulkan start. */
    @Inject(method = "onGameLoadFinished", at = @At("TAIL"))
    private void polydium$finishVulkanStart(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // At TAIL, so this runs after polydium$restoreDefaultAfterForcedOpenGl, which runs at the
        // head of the same method.
        org.melmevik.polydium.early.EarlyVulkan.markVulkanStart(false); // start completed: crashes hereafter not start-related.

        if ("Vulkan".equalsIgnoreCase(RenderSystem.getDevice().getDeviceInfo().backendName()))
            org.melmevik.polydium.early.EarlyVulkan.markVulkanWorked(); // clean Vulkan boot.
    }

    /** One run on OpenGL only: hand back to Default. */
    @Inject(method = "onGameLoadFinished", at = @At("HEAD"))
    private void polydium$restoreDefaultAfterForcedOpenGl(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // vanillaOpenGl is set by polydium$markVanillaOpenGl when vanilla forced OpenGL after an
        // unfinished startup. Once that OpenGL start has loaded, an OPENGL preference goes back to
        // Default; the change is not saved here.
        if (org.melmevik.polydium.early.EarlyVulkan.vanillaOpenGl
                && this.options.preferredGraphicsBackend().get() == PreferredGraphicsApi.OPENGL)
            this.options.preferredGraphicsBackend().set(PreferredGraphicsApi.DEFAULT);
    }

    /** Vanilla forced OpenGL after an unfinished startup. */
    @Inject(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;set(Ljava/lang/Object;)V", ordinal = 0),
        slice = @Slice(
            from = @At(value = "CONSTANT", args = "stringValue=Detected unexpected shutdown during last game startup: forcing preferred graphics API to OpenGL")))
    private void polydium$markVanillaOpenGl(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Injected just before the first OptionInstance.set after vanilla's force-OpenGL message,
        // so vanilla's own set still runs.
        org.melmevik.polydium.early.EarlyVulkan.vanillaOpenGl = true;
    }

    /** Crashes that are not render crashes mark the start as clean, so Vulkan stays selected. */
    @Inject(method = "saveReport(Ljava/io/File;Lnet/minecraft/CrashReport;I)I", at = @At("HEAD"))
    private static void polydium$keepVulkanOnJavaCrash(CallbackInfoReturnable<Integer> cir, @Local(argsOnly = true) CrashReport crash) {
        // Runs at the head of the static saveReport for every crash report. The null checks below
        // cover a report saved before the client or its options exist. Render crashes return here
        // and leave startedCleanly and the start marker untouched.
        if (org.melmevik.polydium.early.EarlyVulkan.renderCrash(crash.getException())) { // render crash: start-related: deliberately not cleaned
            return;
        }

        final Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.options != null)
            mc.options.startedCleanly = true;

        org.melmevik.polydium.early.EarlyVulkan.markStartClean();
    }

    /** Closing during the Loading display (before onGameLoadFinished) counts as a clean start. */
    @Inject(method = "stop", at = @At("HEAD"))
    private void polydium$keepVulkanOnLoadingClose(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // gameLoadFinished being false means onGameLoadFinished has not run, so
        // polydium$finishVulkanStart never cleared the marker. It is cleared here and
        // startedCleanly is saved, so quitting on the loading screen is not read as a failed
        // start.
        if (!gameLoadFinished && options != null) {
            options.startedCleanly = true;
            options.save();
            org.melmevik.polydium.early.EarlyVulkan.markVulkanStart(false);
        }
    }
}
