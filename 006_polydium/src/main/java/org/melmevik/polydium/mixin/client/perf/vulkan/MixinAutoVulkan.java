/*
 * Handles the automatic switch of Minecraft's graphics backend to Vulkan across launches, with
 * EarlyVulkan holding the state between starts. While the client is constructed, it records
 * whether a Vulkan start is under way when backends are picked, and checks after the renderer is
 * created whether a pending switch took effect. It also decides whether vanilla's reset after an
 * unfinished start goes ahead. When loading finishes, the start is cleared and, on Vulkan, marked
 * as having worked. Non-render crash reports and closing during loading mark the start clean, so
 * those failures do not drop Vulkan.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuBackend;
import com.mojang.renderpearl.api.device.GpuDevice;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.client.main.GameConfig;

import org.melmevik.polydium.early.EarlyVulkan;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MixinAutoVulkan {

    @Shadow
    @Final
    public Options options;

    @Shadow
    private boolean gameLoadFinished;

    /**
     * Set when the last Vulkan start did not finish but Vulkan had worked before. For this run it
     * forces OpenGL when backends are chosen and skips the switch check.
     */
    @Unique
    private static boolean polydium$openGlOnce;

    @ModifyArg(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;initRenderer"))
    private GpuDevice polydium$undoFailedVulkan(GpuDevice device, @Local(argsOnly = true) GameConfig config) {
        // A forced API, an OpenGL-once run, or no pending switch all leave the device and the
        // options unchanged.
        if (config.game.forcedGraphicsApi != null
            || polydium$openGlOnce
            || !EarlyVulkan.switchPending()
        ) {
            return device;
        }
        // Vulkan was asked for, but the device reports another backend. The failure is recorded
        // and the preference is saved back as Default, so the next launch does not try again.
        if (this.options.preferredGraphicsBackend().get() == PreferredGraphicsApi.VULKAN
            && !"Vulkan".equalsIgnoreCase(device.getDeviceInfo().backendName())
        ) {
            EarlyVulkan.markFailed("automatic Vulkan switch failed, started on " + device.getDeviceInfo().backendName());
            this.options.preferredGraphicsBackend().set(PreferredGraphicsApi.DEFAULT);
            this.options.save();
            return device;
        }
        // Here either Vulkan started as asked or the preference is not Vulkan. In both cases the
        // pending switch is completed.
        if (this.options.preferredGraphicsBackend().get() == PreferredGraphicsApi.VULKAN) {
            EarlyVulkan.setGraphicsApi("vulkan");
        }
        EarlyVulkan.finishSwitch();
        return device;
    }

    @Inject(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;initRenderer", shift = At.Shift.AFTER))
    private void polydium$refuseStreamproof(CallbackInfo ci) {
        if (FabricLoader.getInstance().isModLoaded("streamproof")
            && "Vulkan".equalsIgnoreCase(RenderSystem.getDevice().getDeviceInfo().backendName())
        ) {
            // The clean-start flag is saved and the Vulkan start is cleared before throwing, so
            // this refusal is not read as an unfinished Vulkan start next launch.
            this.options.startedCleanly = true;
            this.options.save();
            EarlyVulkan.markVulkanStart(false);
            throw new IllegalStateException(EarlyVulkan.streamproofOnVulkan());
        }
    }

    // only reset the API when the unfinished start was Vulkan and Vulkan never worked; otherwise keep it (OpenGL once if it did work)
    @WrapOperation(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;set(Ljava/lang/Object;)V", ordinal = 0),
        slice = @Slice(from = @At(value = "CONSTANT", args = "stringValue=Detected unexpected shutdown during last game startup: resetting preferred graphics API to Default"))
    )
    private void polydium$markVanillaReset(OptionInstance<Object> option, Object value, Operation<Void> original) {
        if (!EarlyVulkan.vulkanStartUnfinished()) {
            LoggerFactory.getLogger("polydium/vulkan").info("Keeping Vulkan: the unfinished startup was not a Vulkan start");
            return;
        }
        // Returning without calling the original keeps the saved preference, and
        // polydium$openGlOnce then swaps in OpenGL for this run only.
        if (EarlyVulkan.consumeVulkanWorked()) {
            LoggerFactory.getLogger("polydium/vulkan").warn("Last Vulkan startup did not finish: starting on OpenGL once, keeping Vulkan selected");
            polydium$openGlOnce = true;
            return;
        }
        EarlyVulkan.markFailed("last game startup did not finish");
        original.call(option, value);
    }

    @WrapOperation(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/PreferredGraphicsApi;getBackendsToTry()[Lcom/mojang/renderpearl/api/device/GpuBackend;"))
    private GpuBackend[] polydium$markVulkanStart(PreferredGraphicsApi api, Operation<GpuBackend[]> original) {
        // The api is replaced before marking, so an OpenGL-once run is never recorded as a Vulkan
        // start.
        if (polydium$openGlOnce) {
            api = PreferredGraphicsApi.OPENGL;
        }
        EarlyVulkan.markVulkanStart(api == PreferredGraphicsApi.VULKAN);
        return original.call(api);
    }

    @Inject(method = "onGameLoadFinished", at = @At("TAIL"))
    private void polydium$finishVulkanStart(CallbackInfo ci) {
        // Clearing the start flag at the end of loading lets the next launch tell a finished start
        // from an unfinished one.
        EarlyVulkan.markVulkanStart(false);
        if ("Vulkan".equalsIgnoreCase(RenderSystem.getDevice().getDeviceInfo().backendName())) {
            EarlyVulkan.markVulkanWorked();
        }
    }

    @Inject(method = "onGameLoadFinished", at = @At("HEAD"))
    private void polydium$restoreDefaultAfterForcedOpenGl(CallbackInfo ci) {
        // Runs at HEAD, ahead of the TAIL hook. It only turns OpenGL back into Default when
        // vanilla forced it after an unfinished start; an OpenGL preference set without
        // vanillaOpenGl stays. The option is set but not saved here.
        if (EarlyVulkan.vanillaOpenGl && this.options.preferredGraphicsBackend().get() == PreferredGraphicsApi.OPENGL) {
            this.options.preferredGraphicsBackend().set(PreferredGraphicsApi.DEFAULT);
        }
    }

    @Inject(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;set(Ljava/lang/Object;)V", ordinal = 0),
        slice = @Slice(from = @At(value = "CONSTANT", args = "stringValue=Detected unexpected shutdown during last game startup: forcing preferred graphics API to OpenGL"))
    )
    private void polydium$markVanillaOpenGl(CallbackInfo ci) {
        // The slice makes this hook fire at the first set after vanilla's forced-OpenGL message.
        // The flag is read when loading finishes.
        EarlyVulkan.vanillaOpenGl = true;
    }

    // keep Vulkan selected after a java crash that is not a render crash
    @Inject(method = "saveReport(Ljava/io/File;Lnet/minecraft/CrashReport;I)I", at = @At("HEAD"))
    private static void polydium$keepVulkanOnJavaCrash(CallbackInfoReturnable<Integer> cir, @Local(argsOnly = true) CrashReport crash) {
        // Render crashes return early, leaving the start unclean.
        if (EarlyVulkan.renderCrash(crash.getException())) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The null checks cover crashes that happen before the client or its options exist.
        if (mc != null && mc.options != null) mc.options.startedCleanly = true;
        EarlyVulkan.markStartClean();
    }

    @Inject(method = "stop", at = @At("HEAD"))
    private void polydium$keepVulkanOnLoadingClose(CallbackInfo ci) {
        // Closing before loading finished is saved as a clean start with the Vulkan-start flag
        // cleared.
        if (!this.gameLoadFinished && this.options != null) {
            this.options.startedCleanly = true;
            this.options.save();
            EarlyVulkan.markVulkanStart(false);
        }
    }
}
