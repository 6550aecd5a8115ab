/*
 * Moves swapchain presentation onto PresentThread while it is capturing. Every other surface call
 * that depends on presents having finished drains the thread first. present copies the semaphore,
 * swapchain and image index it needs, clears currentImageIndex and hands a task to the thread.
 * That task later writes the suboptimal, out-of-date and eatenException fields from the present
 * result. For that reason, configure, acquireNextTexture and isSuboptimal each drain before they
 * run. close and configure also switch PresentThread.vulkanSurface, and configure asks for one
 * spare swapchain image in uncapped present modes.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.GpuSurface;
import com.mojang.blaze3d.systems.SurfaceException;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuSurface;
import com.mojang.blaze3d.vulkan.VulkanUtils;

import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR;
import org.melmevik.polydium.client.perf.PresentThread;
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
 * Hands {@code vkQueuePresentKHR} off to the present thread while it is capturing, and drains pending presents
 * before the surface is reconfigured, acquires its next image or reports whether it is suboptimal.
 */
@Mixin(VulkanGpuSurface.class)
public abstract class MixinVulkanGpuSurfacePresentThread implements PresentThread.Discard {
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VkQueue presentQueue;
    @Shadow private long swapchain;
    @Shadow @Final private long[] acquireSemaphores;
    @Shadow private int currentAcquireSemaphore;
    @Shadow private long[] presentSemaphores;
    /**
     * A value of -1 means no image is held. present and discardAcquired set it to -1, and
     * discardAcquired throws when it is already -1.
     */
    @Shadow private int currentImageIndex;
    @Shadow private SurfaceException eatenException;
    @Shadow private boolean swapchainSuboptimal;
    @Shadow private boolean swapchainOutOfDate;

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$stopPresentThread(final CallbackInfo ci) {
        // The flag is cleared before stopping, so nothing treats the thread as serving a Vulkan
        // surface while it shuts down.
        PresentThread.vulkanSurface = false;
        PresentThread.stop();
    }

    @Inject(method = "configure", at = @At("HEAD"))
    private void polydium$drainBeforeConfigure(final CallbackInfo ci) {
        // Draining before the swapchain is rebuilt means no queued present still refers to the old
        // swapchain.
        PresentThread.vulkanSurface = true;
        PresentThread.drain();
    }

    @Inject(method = "acquireNextTexture", at = @At("HEAD"))
    private void polydium$drainPresentThread(final CallbackInfo ci) {
        // Waits for deferred presents, so any out-of-date or suboptimal flag they set is in place
        // before the next image is acquired.
        PresentThread.drain();
    }

    @Inject(method = "isSuboptimal", at = @At("HEAD"))
    private void polydium$drainBeforeSuboptimal(final CallbackInfoReturnable<Boolean> cir) {
        // swapchainSuboptimal may still be set by a queued present, so the presents are drained
        // before the flag is read.
        PresentThread.drain();
    }

    @ModifyArg(method = "configure", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkSwapchainCreateInfoKHR;minImageCount(I)Lorg/lwjgl/vulkan/VkSwapchainCreateInfoKHR;"))
    private int polydium$spareUncappedImage(final int imageCount, @Local(argsOnly = true) final GpuSurface.Configuration configuration, @Local final VkSurfaceCapabilitiesKHR capabilities) {
        // Capped present modes keep the requested count unchanged.
        if (!PresentThread.isUncapped(configuration.presentMode())) return imageCount;

        // A maximum of 0 means the surface sets no upper limit, so the extra image is always
        // added. For example, a request of 3 becomes 4 when the maximum is 0 or 4 or more, and
        // stays 3 when the maximum is 3.
        final int maxImageCount = capabilities.maxImageCount();
        return maxImageCount == 0 || imageCount + 1 <= maxImageCount ? imageCount + 1 : imageCount;
    }

    @WrapMethod(method = "present")
    private void polydium$handOffPresent(final Operation<Void> original) {
        // Outside capture, presents on this thread run only after the handed-off ones, which keeps
        // presents in order.
        if (!PresentThread.isCapturing()) {
            PresentThread.drain(); // finish handed-off presents before presenting on this thread
            original.call();
            return;
        }

        if (this.swapchainOutOfDate) {
            throw new IllegalStateException("Attempt to use out of date swapchain");
        } else {
            // Values are copied into locals because the task runs later. By then currentImageIndex
            // is -1, and configure may have replaced the swapchain.
            final long semaphore = this.presentSemaphores[this.currentImageIndex];
            final long frameChain = this.swapchain;
            final int imageIndex = this.currentImageIndex;
            // Marks the image as given up for presentation, so this surface no longer holds an
            // acquired image.
            this.currentImageIndex = -1;
            PresentThread.capture(() -> this.polydium$queuePresent(semaphore, frameChain, imageIndex));
        }
    }

    /**
     * Releases an acquired image without presenting it. An empty submission waits on the current
     * acquire semaphore, so the semaphore's signal is used up and it can be used again.
     */
    @Override
    public void polydium$discardAcquired() {
        if (this.currentImageIndex == -1) throw new IllegalStateException("No swapchain image is acquired");

        try (final var submission = this.device.graphicsQueue().beginSubmit()) {
            submission.waitSemaphore(this.acquireSemaphores[this.currentAcquireSemaphore], 0L, 65536L);
        }

        this.currentImageIndex = -1;
    }

    @Unique
    private void polydium$queuePresent(final long semaphore, final long frameChain, final int imageIndex) {
        final int result = PresentThread.queuePresent(this.presentQueue, semaphore, frameChain, imageIndex);
        // An out-of-date swapchain is recorded, not thrown. Both flags are set and an exception is
        // stored in eatenException.
        if (result == KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR) {
            this.swapchainSuboptimal = true;
            this.swapchainOutOfDate = true;
            this.eatenException = new SurfaceException("Failed to present image, swapchain out of date");
        } else if (result == KHRSwapchain.VK_SUBOPTIMAL_KHR) {
            this.swapchainSuboptimal = true;
        } else {
            // Every other result, including success, goes to crashIfFailure.
            VulkanUtils.crashIfFailure(this.device, result, "Failed to present image");
        }
    }

}
