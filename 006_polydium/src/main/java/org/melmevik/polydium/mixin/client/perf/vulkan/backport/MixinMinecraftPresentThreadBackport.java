/*
 * Moves the swapchain image acquire of the next frame to the end of the current presentFrame and
 * lets a present thread do the present. Two unique fields hold an early image or its failure
 * between frames. presentTexture's acquire call consumes them, and configure or close discards
 * them first. Around submit, the present thread is armed and disarmed. The isAcquired and present
 * wrappers keep the original present call site reachable while skipping a present that was already
 * handed off.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_310;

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
 * Acquires the next swapchain image early at the end of a frame and hands
 * presentation over to the present thread.
 */
@Mixin(VulkanDevice.class)
public abstract class MixinMinecraftPresentThreadBackport {
    @Shadow
    private GpuSurface surface;

    @Shadow
    private boolean surfaceNeedsReconfiguring;

    /**
     * Set only after a successful early acquire and cleared together with the failure field, so it
     * is never true while a failure is stored.
     */
    @Unique
    private boolean polydium$imageAcquiredEarly;
    @Unique
    private SurfaceException polydium$earlyAcquireFailure;

    @WrapOperation(method = "presentTexture", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;configure(Lorg/melmevik/polydium/vulkan/compat/GpuSurface$Configuration;)V"))
    private void polydium$dropEarlyBeforeConfigure(GpuSurface surface, GpuSurface.Configuration config, Operation<Void> original) {
        // An image acquired early is given back before the surface is reconfigured.
        polydium$dropEarlyAcquire(surface);
        // Both fields are cleared even when no image was held, so a stored failure never outlives
        // a reconfigure.
        original.call(surface, config);
    }

    @WrapOperation(method = "close", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;close()V"))
    private void polydium$dropEarlyBeforeClose(GpuSurface surface, Operation<Void> original) {
        polydium$dropEarlyAcquire(surface);
        original.call(surface);
    }

    @Inject(method = "presentFrame", at = @At("TAIL"))
    private void polydium$acquireNextEarly(CallbackInfo ci) {
        // At most one acquire runs ahead: a pending early image or failure from an earlier frame
        // blocks another attempt.
        if (!PolydiumToggles.earlyAcquire
                || polydium$imageAcquiredEarly
                || polydium$earlyAcquireFailure != null) {
            return;
        }
        // FramePath decides per frame, given whether PresentThread allows deferring for this
        // surface.
        if (!FramePath.nextFrameAcquiresEarly(PresentThread.canDeferAcquire(surface))) return;

        // Anything that may need a reconfigure is left to presentTexture.
        if (surface.isAcquired()
                || surfaceNeedsReconfiguring
                || surface.isSuboptimal()
                || class_310.method_1551().method_22683().method_61946()) {
            return;
        }

        try {
            surface.acquireNextTexture();
            // The flag is set only after acquireNextTexture returns, so a throwing acquire leaves
            // it false.
            polydium$imageAcquiredEarly = true;
        } catch (SurfaceException exception) {
            // Kept and rethrown where the acquire normally happens.
            polydium$earlyAcquireFailure = exception;
        }
    }

    @Unique
    private void polydium$dropEarlyAcquire(GpuSurface surface) {
        // An early image is discarded through the PresentThread.Discard cast rather than
        // presented.
        if (polydium$imageAcquiredEarly) {
            ((PresentThread.Discard) surface).polydium$discardAcquired();
        }
        polydium$imageAcquiredEarly = false;
        polydium$earlyAcquireFailure = null;
    }

    @WrapOperation(method = "presentTexture", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;acquireNextTexture()V"))
    private void polydium$measureAcquire(GpuSurface surface, Operation<Void> original) throws SurfaceException {
        // A frame whose acquire ran early already has its image, or rethrows
        // the failure of the early acquire.
        if (polydium$imageAcquiredEarly || polydium$earlyAcquireFailure != null) {
            // Read before clearing, so that both fields are reset whether this returns or throws.
            SurfaceException failure = polydium$earlyAcquireFailure;
            polydium$imageAcquiredEarly = false;
            polydium$earlyAcquireFailure = null;
            if (failure != null) throw failure;
            return;
        }

        // Only a real acquire is timed, and only on frames that use the worker.
        long acquireStart = System.nanoTime();
        try {
            original.call(surface);
        } finally {
            // The finally records the time even for a throwing acquire: one that starts at 1000 ns
            // and fails at 4000 ns records 3000 ns.
            if (FramePath.frameUsesWorker()) {
                FramePath.recordAcquire(System.nanoTime() - acquireStart);
            }
        }
    }

    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;submit()V"))
    private void polydium$presentOnPresentThread(VulkanCommandEncoder encoder, Operation<Void> original) {
        // beginFrame is told, before the submit, whether deferring the acquire is possible on this
        // surface.
        FramePath.beginFrame(PresentThread.canDeferAcquire(surface));
        // Hand the present of an image acquired this frame to the present thread.
        if (surface.isAcquired() && !polydium$imageAcquiredEarly) {
            PresentThread.arm(surface);
        }
        try {
            original.call(encoder);
        } finally {
            // Disarming in finally keeps a throwing submit from leaving the present thread armed
            // for a later frame.
            PresentThread.disarm();
        }
        // Reached only when the submit returns normally.
        FramePath.frameSubmitted();
    }

    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;isAcquired()Z"))
    private boolean polydium$keepPresentCallSite(GpuSurface surface, Operation<Boolean> original) {
        // A handed-off present still counts as acquired, so the present call site is reached.
        return PresentThread.isHandedOff()
                || !polydium$imageAcquiredEarly && original.call(surface);
    }

    @WrapOperation(method = "presentFrame", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;present()V"))
    private void polydium$skipHandedOffPresent(GpuSurface surface, Operation<Void> original) {
        // A present handed to the present thread is not done a second time here.
        if (!PresentThread.takeHandedOff()) {
            original.call(surface);
        }
    }
}
