/*
 * Routes VulkanDevice's presents through PresentThread. Around presentFrame's submit, FramePath
 * begins a frame and an already acquired surface is armed on PresentThread. Disarming always
 * follows, even if submit throws. The later isAcquired and present calls in presentFrame consult
 * the hand-off state, so a handed-off present is skipped inline. Acquire time in presentTexture is
 * recorded only for frames that FramePath marks as using the worker.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.melmevik.polydium.client.perf.FramePath;
import org.melmevik.polydium.client.perf.PresentThread;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.compat.GpuSurface;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanDevice.class)
public abstract class MixinMinecraftPresentThreadBackport {

    @Shadow private GpuSurface surface;

    @WrapOperation(
        method = "presentTexture",
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;acquireNextTexture()V")
    )
    private void polydium$measureAcquire(GpuSurface instance, Operation<Void> original) {
        long start = System.nanoTime();
        try {
            original.call(instance);
        } finally {
            // This runs in finally, so the elapsed time is recorded even when acquireNextTexture
            // throws.
            if (FramePath.frameUsesWorker()) {
                FramePath.recordAcquire(System.nanoTime() - start);
            }
        }
    }

    @WrapOperation(
        method = "presentFrame",
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;submit()V")
    )
    private void polydium$presentOnPresentThread(VulkanCommandEncoder instance, Operation<Void> original) {
        // canDeferAcquire is evaluated before arming, so FramePath gets this frame's decision
        // before submit runs.
        FramePath.beginFrame(PresentThread.canDeferAcquire(surface));
        // A surface that is not yet acquired is never armed, so nothing can be handed off for it.
        if (surface.isAcquired()) {
            PresentThread.arm(surface);
        }
        try {
            original.call(instance);
        } finally {
            // Disarming in finally keeps PresentThread from staying armed after a failed submit.
            // frameSubmitted is reached only when submit returns normally.
            PresentThread.disarm();
        }
        FramePath.frameSubmitted();
    }

    @WrapOperation(
        method = "presentFrame",
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;isAcquired()Z")
    )
    private boolean polydium$keepPresentCallSite(GpuSurface instance, Operation<Boolean> original) {
        // When a hand-off is pending this reports true without asking the surface, so code guarded
        // by this check in presentFrame still runs.
        return PresentThread.isHandedOff() || original.call(instance);
    }

    @WrapOperation(
        method = "presentFrame",
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/compat/GpuSurface;present()V")
    )
    private void polydium$skipHandedOffPresent(GpuSurface instance, Operation<Void> original) {
        // When takeHandedOff returns true the inline present is skipped; otherwise the surface
        // presents here.
        if (!PresentThread.takeHandedOff()) original.call(instance);
    }
}
