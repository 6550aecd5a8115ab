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

    /** Whether the next frame's image was already acquired at the end of the previous frame. */
    @Unique
    private boolean polydium$imageAcquiredEarly;

    /** Failure of the early acquire, rethrown where the regular acquire would have thrown. */
    @Unique
    private SurfaceException polydium$earlyAcquireFailure;

    @WrapOperation(
            method = "presentTexture",
            at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;configure(Lorg/melmevik/polydium/vulkan/compat/GpuSurface$Configuration;)V")
    )
    private void polydium$dropEarlyBeforeConfigure(GpuSurface surface, GpuSurface.Configuration config, Operation<Void> original) {
        polydium$dropEarlyAcquire(surface);
        original.call(surface, config);
    }

    @WrapOperation(
            method = "close",
            at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;close()V")
    )
    private void polydium$dropEarlyBeforeClose(GpuSurface surface, Operation<Void> original) {
        polydium$dropEarlyAcquire(surface);
        original.call(surface);
    }

    /**
     * Acquires the next frame's image at the tail of present, so that the next
     * presentTexture finds it already held. Skipped when the surface is already
     * acquired, needs reconfiguring or is suboptimal, in which case presentTexture's
     * own acquire runs as usual.
     */
    @Inject(method = "presentFrame", at = @At("TAIL"))
    private void polydium$acquireNextEarly(CallbackInfo ci) {
        if (!PolydiumToggles.earlyAcquire || polydium$imageAcquiredEarly || polydium$earlyAcquireFailure != null) return;
        if (!FramePath.nextFrameAcquiresEarly(PresentThread.canDeferAcquire(surface))) return;
        if (surface.isAcquired() || surfaceNeedsReconfiguring || surface.isSuboptimal()) return;
        try {
            surface.acquireNextTexture();
            polydium$imageAcquiredEarly = true;
        } catch (SurfaceException e) {
            // Rethrown from presentTexture's own acquire on the next frame.
            polydium$earlyAcquireFailure = e;
        }
    }

    @Unique
    private void polydium$dropEarlyAcquire(GpuSurface surface) {
        if (polydium$imageAcquiredEarly) {
            ((PresentThread.Discard) surface).polydium$discardAcquired();
        }
        polydium$imageAcquiredEarly = false;
        polydium$earlyAcquireFailure = null;
    }

    @WrapOperation(
            method = "presentTexture",
            at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;acquireNextTexture()V")
    )
    private void polydium$measureAcquire(
            GpuSurface surface,
            Operation<Void> original
    ) throws SurfaceException {
        if (polydium$imageAcquiredEarly || polydium$earlyAcquireFailure != null) {
            // The acquire already happened a frame ago; re-raise a failure captured
            // then so the caller's recovery behaves as if this line threw.
            SurfaceException failure = polydium$earlyAcquireFailure;
            polydium$imageAcquiredEarly = false;
            polydium$earlyAcquireFailure = null;
            if (failure != null) throw failure;
            return;
        }
        long acquireStart = System.nanoTime();
        try {
            original.call(surface);
        } finally {
            // Only frames whose present goes through the worker are measured.
            if (FramePath.frameUsesWorker()) FramePath.recordAcquire(System.nanoTime() - acquireStart);
        }
    }

    /**
     * Arms the present thread around the frame's submit when the surface holds an
     * image that was not acquired early, so the present can be handed off.
     */
    @WrapOperation(
            method = "presentFrame",
            at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;submit()V")
    )
    private void polydium$presentOnPresentThread(VulkanCommandEncoder encoder, Operation<Void> original) {
        FramePath.beginFrame(PresentThread.canDeferAcquire(surface));
        if (surface.isAcquired() && !polydium$imageAcquiredEarly) PresentThread.arm(surface);
        try {
            original.call(encoder);
        } finally {
            PresentThread.disarm();
        }
        FramePath.frameSubmitted();
    }

    /**
     * Keeps the present call site reached for a frame that was handed off, and skips
     * it for an image acquired early for the next frame.
     */
    @WrapOperation(
            method = "presentFrame",
            at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;isAcquired()Z")
    )
    private boolean polydium$keepPresentCallSite(GpuSurface surface, Operation<Boolean> original) {
        return PresentThread.isHandedOff() || (!polydium$imageAcquiredEarly && original.call(surface));
    }

    @WrapOperation(
            method = "presentFrame",
            at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;present()V")
    )
    private void polydium$skipHandedOffPresent(GpuSurface surface, Operation<Void> original) {
        if (!PresentThread.takeHandedOff()) {
            original.call(surface);
        }
    }
}
