/*
 * Early acquire and the present-thread handoff share state across VulkanDevice calls. At the tail
 * of presentFrame, the next swapchain image may be acquired and flagged, or a failure stored. The
 * next presentTexture acquire site consumes that state: it skips the real acquire or rethrows the
 * failure. Around submit, the present thread is armed only for an image acquired within the frame.
 * The isAcquired and present wrappers then route the present either to the handoff or to the plain
 * call. Surface configure and close discard any early state first, so no stale image or error
 * outlives the surface setup it came from.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.FramePath;
import org.melmevik.polydium.client.perf.PresentThread;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.compat.GpuSurface;
import org.melmevik.polydium.vulkan.compat.SurfaceException;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 Hooks the Vulkan device's present path: optionally acquires the next swapchain image early at
 the end of a frame, hands the present off to the present thread when armed, and measures the
 acquire time on worker frames.
 */
@Mixin(VulkanDevice.class)
public abstract class MixinMinecraftPresentThreadBackport {

    @Shadow private GpuSurface surface;
    @Shadow private boolean surfaceNeedsReconfiguring;

    /**
     Whether the next frame's image was already acquired at the end of the previous frame.
     */
    @Unique
    private boolean polydium$imageAcquiredEarly;

    /**
     A failure from the early acquire, rethrown at presentTexture's own acquire site.
     */
    @Unique
    private SurfaceException polydium$earlyAcquireFailure;

    /**
     * Reconfiguring invalidates the held image, so it is released before configure runs.
     */
    @WrapOperation(method = "presentTexture", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;configure(Lorg/melmevik/polydium/vulkan/compat/GpuSurface$Configuration;)V"))
    private void polydium$dropEarlyBeforeConfigure(GpuSurface surface, GpuSurface.Configuration config, Operation<Void> original) {
        polydium$dropEarlyAcquire(surface);
        original.call(surface, config);
    }

    /**
     Closing the surface also discards an early-acquired image and any pending early failure.
     */
    @WrapOperation(method = "close", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;close()V"))
    private void polydium$dropEarlyBeforeClose(GpuSurface surface, Operation<Void> original) {
        polydium$dropEarlyAcquire(surface);
        original.call(surface);
    }

    /**
     Acquires the next frame's image at the end of this frame when enabled and the surface allows it.
     A failure is kept and rethrown from the next presentTexture acquire.
     */
    @Inject(method = "presentFrame", at = @At("TAIL"))
    private void polydium$acquireNextEarly(CallbackInfo ci) {
        // Skips when the toggle is off, an early result is already pending, or FramePath declines.
        // It also skips when the surface already holds an image, needs reconfiguring, is
        // suboptimal, or the window is minimised.
        if (!PolydiumToggles.earlyAcquire || polydium$imageAcquiredEarly || polydium$earlyAcquireFailure != null
            || !FramePath.nextFrameAcquiresEarly(PresentThread.canDeferAcquire(surface))
            || surface.isAcquired() || surfaceNeedsReconfiguring || surface.isSuboptimal() || Minecraft.getInstance().getWindow().isIconified()) {
            return;
        }
        // The exception is stored rather than thrown, so this frame's presentFrame completes
        // normally.
        try {
            surface.acquireNextTexture();
            polydium$imageAcquiredEarly = true;
        } catch (SurfaceException exception) {
            polydium$earlyAcquireFailure = exception;
        }
    }

    /**
     * Discards through the PresentThread.Discard cast only when an image is actually held. A
     * pending failure is cleared either way.
     */
    @Unique
    private void polydium$dropEarlyAcquire(GpuSurface surface) {
        if (polydium$imageAcquiredEarly) {
            ((PresentThread.Discard) surface).polydium$discardAcquired();
        }
        polydium$imageAcquiredEarly = false;
        polydium$earlyAcquireFailure = null;
    }

    @WrapOperation(method = "presentTexture", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;acquireNextTexture()V"))
    private void polydium$measureAcquire(GpuSurface surface, Operation<Void> original) throws SurfaceException {
        // An early result is consumed once. Both fields are reset before throwing, so a rethrown
        // failure is not raised again on the next frame.
        if (polydium$imageAcquiredEarly || polydium$earlyAcquireFailure != null) {
            SurfaceException failure = polydium$earlyAcquireFailure;
            polydium$imageAcquiredEarly = false;
            polydium$earlyAcquireFailure = null;
            if (failure != null) {
                throw failure;
            }
            return;
        }
        // Timed only on the real acquire path. The finally block still records the time when the
        // acquire throws.
        long acquireStart = System.nanoTime();
        try {
            original.call(surface);
        } finally {
            // Acquire time is only recorded on frames that use the worker path.
            if (FramePath.frameUsesWorker()) {
                FramePath.recordAcquire(System.nanoTime() - acquireStart);
            }
        }
    }

    /**
     Arms the present thread for the submit when the image was acquired this frame, and disarms it afterwards.
     */
    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;submit()V"))
    private void polydium$presentOnPresentThread(VulkanCommandEncoder encoder, Operation<Void> original) {
        FramePath.beginFrame(PresentThread.canDeferAcquire(surface));
        // An early-acquired image belongs to the next frame, so it is never handed to the present
        // thread here.
        if (surface.isAcquired() && !polydium$imageAcquiredEarly) {
            PresentThread.arm(surface);
        }
        try {
            // The finally block disarms even if submit throws, so a stale arm never carries into a
            // later frame.
            original.call(encoder);
        } finally {
            PresentThread.disarm();
        }
        FramePath.frameSubmitted();
    }

    /**
     Keeps the present call site reachable when the present was handed off, and skips it for an
     early-acquired image.
     */
    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;isAcquired()Z"))
    private boolean polydium$keepPresentCallSite(GpuSurface surface, Operation<Boolean> original) {
        // Returns true for a handoff so the present call is still reached. Otherwise it returns
        // false while an early image is held. Example: handed off gives true, early image with no
        // handoff gives false, and neither gives the real isAcquired result.
        return PresentThread.isHandedOff() || !polydium$imageAcquiredEarly && original.call(surface);
    }

    /**
     A handed-off image is presented by the present thread; otherwise the plain present runs.
     */
    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;present()V"))
    private void polydium$skipHandedOffPresent(GpuSurface surface, Operation<Void> original) {
        // takeHandedOff both reports and clears the handoff. When it returns true, the plain
        // present is skipped.
        if (!PresentThread.takeHandedOff()) {
            original.call(surface);
        }
    }
}
