/*
 * Changes VulkanDevice frame presentation in three ways: it can acquire the next surface image
 * early, it can hand presentation to PresentThread, and it times acquires for FramePath. At the
 * tail of presentFrame, an early acquire leaves either a held image or a stored failure in the two
 * unique fields. The next acquire call in presentTexture uses that result up instead of acquiring
 * again. Surface configure and close first drop any pending result, discarding a held image. While
 * submit runs, PresentThread is armed, and the isAcquired and present wrappers let a handed-off
 * present skip the original present call.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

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

@Mixin(VulkanDevice.class)
public abstract class MixinMinecraftPresentThreadBackport {
    @Shadow
    private GpuSurface surface;
    @Shadow
    private boolean surfaceNeedsReconfiguring;
    /**
     * Set from a successful early acquire until the next acquire call in presentTexture uses it
     * up, or until configure or close drops it.
     */
    @Unique
    private boolean polydium$imageAcquiredEarly;
    /**
     * Holds an early-acquire failure so it is thrown at the acquire call in presentTexture rather
     * than at the end of presentFrame.
     */
    @Unique
    private SurfaceException polydium$earlyAcquireFailure;

    @WrapOperation(method = "presentTexture", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;configure(Lorg/melmevik/polydium/vulkan/compat/GpuSurface$Configuration;)V"))
    private void polydium$dropEarlyBeforeConfigure(GpuSurface surface, GpuSurface.Configuration configuration, Operation<Void> operation) {
        // Drops pending early-acquire state before reconfiguring, so it never outlives the surface
        // configuration it was taken under.
        polydium$dropEarlyAcquire(surface);
        operation.call(surface, configuration);
    }

    @WrapOperation(method = "close", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;close()V"))
    private void polydium$dropEarlyBeforeClose(GpuSurface surface, Operation<Void> operation) {
        polydium$dropEarlyAcquire(surface);
        operation.call(surface);
    }

    @Inject(method = "presentFrame", at = @At("TAIL"))
    private void polydium$acquireNextEarly(CallbackInfo ci) {
        // Only one early result is held at a time. A pending image or failure blocks another
        // attempt, as does the earlyAcquire toggle being off.
        if (!PolydiumToggles.earlyAcquire || this.polydium$imageAcquiredEarly || this.polydium$earlyAcquireFailure != null) {
            return;
        }
        // FramePath decides whether the next frame acquires early, given whether PresentThread can
        // defer acquire for this surface.
        if (!FramePath.nextFrameAcquiresEarly(PresentThread.canDeferAcquire(this.surface))) {
            return;
        }
        // Leaves the normal acquire path in charge when the surface already holds an image, needs
        // reconfiguring, or is suboptimal.
        if (this.surface.isAcquired() || this.surfaceNeedsReconfiguring || this.surface.isSuboptimal()) {
            return;
        }
        try {
            this.surface.acquireNextTexture();
            this.polydium$imageAcquiredEarly = true;
        } catch (SurfaceException exception) {
            // A stored failure also blocks later early attempts until it is thrown or dropped.
            this.polydium$earlyAcquireFailure = exception;
        }
    }

    @Unique
    private void polydium$dropEarlyAcquire(GpuSurface surface) {
        // Only a held image is discarded; a stored failure is just cleared.
        if (this.polydium$imageAcquiredEarly) {
            ((PresentThread.Discard) surface).polydium$discardAcquired();
        }
        this.polydium$imageAcquiredEarly = false;
        this.polydium$earlyAcquireFailure = null;
    }

    @WrapOperation(method = "presentTexture", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;acquireNextTexture()V"))
    private void polydium$measureAcquire(GpuSurface surface, Operation<Void> operation) throws SurfaceException {
        // Uses the pending early result instead of acquiring again. After an early success, both
        // fields are cleared and the call returns without acquiring. After an early failure, both
        // fields are cleared and the stored exception is thrown here. Clearing first means the
        // next frame starts with no pending state either way.
        if (this.polydium$imageAcquiredEarly || this.polydium$earlyAcquireFailure != null) {
            SurfaceException failure = this.polydium$earlyAcquireFailure;
            this.polydium$imageAcquiredEarly = false;
            this.polydium$earlyAcquireFailure = null;
            if (failure != null) {
                throw failure;
            }
            return;
        }
        // On the normal path, finally records the acquire time even when acquire throws, but only
        // for frames where FramePath.frameUsesWorker() is true.
        long acquireStart = System.nanoTime();
        try {
            operation.call(surface);
        } finally {
            if (FramePath.frameUsesWorker()) FramePath.recordAcquire(System.nanoTime() - acquireStart);
        }
    }

    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;submit()V"))
    private void polydium$presentOnPresentThread(VulkanCommandEncoder encoder, Operation<Void> operation) {
        // Arms PresentThread only for an image that was not acquired early. Disarm in finally
        // keeps a throwing submit from leaving it armed, and frameSubmitted is reached only when
        // submit returns normally.
        FramePath.beginFrame(PresentThread.canDeferAcquire(this.surface));
        if (this.surface.isAcquired() && !this.polydium$imageAcquiredEarly) PresentThread.arm(this.surface);
        try {
            operation.call(encoder);
        } finally {
            PresentThread.disarm();
        }
        FramePath.frameSubmitted();
    }

    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;isAcquired()Z"))
    private boolean polydium$keepPresentCallSite(GpuSurface surface, Operation<Boolean> operation) {
        // Reports true after a hand-off so presentFrame still reaches its present call, where the
        // next wrapper skips it. An early-acquired image is reported as not acquired, so
        // presentFrame does not present it before presentTexture has used it up.
        return PresentThread.isHandedOff() || (!this.polydium$imageAcquiredEarly && operation.call(surface));
    }

    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;present()V"))
    private void polydium$skipHandedOffPresent(GpuSurface surface, Operation<Void> operation) {
        // Skips the original present when takeHandedOff reports a hand-off, and otherwise presents
        // as normal.
        if (!PresentThread.takeHandedOff()) operation.call(surface);
    }
}
