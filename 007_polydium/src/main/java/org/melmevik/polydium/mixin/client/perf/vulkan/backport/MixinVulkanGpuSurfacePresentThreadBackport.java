package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR;
import org.melmevik.polydium.client.perf.PresentThread;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanGpuSurface;
import org.melmevik.polydium.vulkan.VulkanQueue;
import org.melmevik.polydium.vulkan.VulkanUtils;
import org.melmevik.polydium.vulkan.compat.GpuSurface;
import org.melmevik.polydium.vulkan.compat.SurfaceException;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the surface's present off to the present thread while it is capturing, and
 * drains that thread before anything that reads or replaces the swapchain state.
 */
@Mixin(VulkanGpuSurface.class)
public abstract class MixinVulkanGpuSurfacePresentThreadBackport implements PresentThread.Discard {

    @Shadow
    @Final
    private VulkanDevice device;

    @Shadow
    @Final
    private VkQueue presentQueue;

    @Shadow
    private long swapchain;

    @Shadow
    @Final
    private long[] acquireSemaphores;

    @Shadow
    private int currentAcquireSemaphore;

    @Shadow
    private long[] presentSemaphores;

    @Shadow
    private int currentImageIndex;

    @Shadow
    private SurfaceException eatenException;

    @Shadow
    private boolean swapchainSuboptimal;

    @Shadow
    private boolean swapchainOutOfDate;

    /** Stops the present thread before the surface is closed. */
    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$stopPresentThread(CallbackInfo ci) {
        PresentThread.vulkanSurface = false;
        PresentThread.stop();
    }

    /** Waits for any handed-off present before the swapchain is recreated. */
    @Inject(method = "configure", at = @At("HEAD"))
    private void polydium$drainBeforeConfigure(CallbackInfo ci) {
        PresentThread.vulkanSurface = true;
        PresentThread.drain();
    }

    /** Waits for any handed-off present before the next image is acquired. */
    @Inject(method = "acquireNextTexture", at = @At("HEAD"))
    private void polydium$drainPresentThread(CallbackInfo ci) {
        PresentThread.drain();
    }

    /** The suboptimal flag may be set by a handed-off present, so wait for it first. */
    @Inject(method = "isSuboptimal", at = @At("HEAD"))
    private void polydium$drainBeforeSuboptimal(CallbackInfoReturnable<Boolean> cir) {
        PresentThread.drain();
    }

    /**
     * Requests one extra swapchain image in IMMEDIATE present mode, as long as the
     * surface's maximum image count allows it.
     */
    @ModifyArg(
            method = "configure",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkSwapchainCreateInfoKHR;minImageCount(I)Lorg/lwjgl/vulkan/VkSwapchainCreateInfoKHR;")
    )
    private int polydium$spareImmediateImage(
            int imageCount,
            @Local(argsOnly = true) GpuSurface.Configuration config,
            @Local VkSurfaceCapabilitiesKHR capabilities
    ) {
        if (config.presentMode() != GpuSurface.PresentMode.IMMEDIATE) {
            return imageCount;
        }

        int maxImageCount = capabilities.maxImageCount();
        if (maxImageCount != 0 && imageCount + 1 > maxImageCount) {
            return imageCount;
        }

        return imageCount + 1;
    }

    /**
     * Outside of capture, drains the present thread and presents directly. While
     * capturing, records the present's arguments, releases the image and hands the
     * present to the present thread without blocking.
     */
    @WrapMethod(method = "present")
    private void polydium$handOffPresent(Operation<Void> original) {
        if (!PresentThread.isCapturing()) {
            PresentThread.drain();
            original.call();
            return;
        }

        if (swapchainOutOfDate) {
            throw new IllegalStateException("Attempt to use out of date swapchain");
        }

        // Read the present arguments now and release the image, so this surface
        // no longer reports it as acquired while the worker presents it.
        long semaphore = presentSemaphores[currentImageIndex];
        long swapchain = this.swapchain;
        int imageIndex = currentImageIndex;
        currentImageIndex = -1;
        PresentThread.capture(() -> polydium$queuePresent(semaphore, swapchain, imageIndex));
    }

    /**
     * Gives up the currently acquired image without presenting it, consuming its
     * acquire semaphore with an empty submit.
     */
    @Override
    public void polydium$discardAcquired() {
        if (this.currentImageIndex == -1) {
            throw new IllegalStateException("No swapchain image is acquired");
        }

        try (VulkanQueue.Submission submission = this.device.graphicsQueue().beginSubmit()) {
            submission.waitSemaphore(
                    this.acquireSemaphores[this.currentAcquireSemaphore],
                    0L,
                    VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT
            );
        }

        this.currentImageIndex = -1;
    }

    /**
     * Runs on the present thread: presents the image and records out-of-date or
     * suboptimal results on the surface the same way the original present does.
     */
    @Unique
    private void polydium$queuePresent(long semaphore, long swapchain, int imageIndex) {
        int result = PresentThread.queuePresent(this.presentQueue, semaphore, swapchain, imageIndex);

        if (result == KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR) {
            this.swapchainSuboptimal = true;
            this.swapchainOutOfDate = true;
            this.eatenException = new SurfaceException("Failed to present image, swapchain out of date");
        } else if (result == KHRSwapchain.VK_SUBOPTIMAL_KHR) {
            this.swapchainSuboptimal = true;
        } else {
            VulkanUtils.crashIfFailure(this.device, result, "Failed to present image");
        }
    }
}
