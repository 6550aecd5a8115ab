/*
 * Moves swapchain presentation onto PresentThread while it is capturing, and otherwise presents
 * synchronously after draining it. The present wrapper copies the semaphore, swapchain handle and
 * image index into a task. That task later writes the surface's suboptimal, out-of-date and
 * eaten-exception fields from the present result. configure, acquireNextTexture and isSuboptimal
 * drain the thread first, so queued presents finish before the swapchain is rebuilt, reacquired or
 * queried. close clears the surface flag and stops the thread. Uncapped present modes also ask for
 * one extra swapchain image when the surface allows it.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import static org.lwjgl.vulkan.KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR;
import static org.lwjgl.vulkan.KHRSwapchain.VK_SUBOPTIMAL_KHR;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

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

@Mixin(VulkanGpuSurface.class)
public abstract class MixinVulkanGpuSurfacePresentThreadBackport implements PresentThread.Discard {
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VkQueue presentQueue;
    @Shadow private long swapchain;
    @Shadow @Final private long[] acquireSemaphores;
    @Shadow private int currentAcquireSemaphore;
    @Shadow private long[] presentSemaphores;
    @Shadow private int currentImageIndex;
    @Shadow private SurfaceException eatenException;
    @Shadow private boolean swapchainSuboptimal;
    @Shadow private boolean swapchainOutOfDate;

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$stopPresentThread(CallbackInfo ci) {
        // The flag is cleared before stop is called, and configure sets it again if the surface is
        // reconfigured.
        PresentThread.vulkanSurface = false;
        PresentThread.stop();
    }

    @Inject(method = "configure", at = @At("HEAD"))
    private void polydium$drainBeforeConfigure(CallbackInfo ci) {
        PresentThread.vulkanSurface = true;
        // Draining here keeps queued presents from running against a swapchain that configure is
        // about to replace.
        PresentThread.drain();
    }

    @Inject(method = "acquireNextTexture", at = @At("HEAD"))
    private void polydium$drainPresentThread(CallbackInfo ci) {
        PresentThread.drain();
    }

    @Inject(method = "isSuboptimal", at = @At("HEAD"))
    private void polydium$drainBeforeSuboptimal(CallbackInfoReturnable<Boolean> cir) {
        // The queued present task sets swapchainSuboptimal, so draining first makes this query see
        // the results of earlier presents.
        PresentThread.drain();
    }

    @ModifyArg(method = "configure", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkSwapchainCreateInfoKHR;minImageCount(I)Lorg/lwjgl/vulkan/VkSwapchainCreateInfoKHR;"))
    private int polydium$spareUncappedImage(int imageCount, @Local(argsOnly = true) GpuSurface.Configuration config, @Local VkSurfaceCapabilitiesKHR capabilities) {
        // Capped present modes keep the requested count as it is.
        if (!PresentThread.isUncapped(config.presentMode())) return imageCount;

        int maxImageCount = capabilities.maxImageCount();
        // A maxImageCount of 0 means the surface sets no upper limit. For example, 3 becomes 4
        // when the max is 0 or 4, and stays 3 when the max is 3.
        if (maxImageCount == 0 || imageCount + 1 <= maxImageCount) imageCount++;
        return imageCount;
    }

    @WrapMethod(method = "present")
    private void polydium$handOffPresent(Operation<Void> original) {
        if (!PresentThread.isCapturing()) {
            // Draining first keeps this synchronous present behind any presents still queued.
            PresentThread.drain();
            original.call();
            return;
        }

        if (swapchainOutOfDate) throw new IllegalStateException("Attempt to use out of date swapchain");

        // Locals are captured so the task uses this frame's values even after currentImageIndex is
        // reset and the swapchain field changes.
        final long semaphore = presentSemaphores[currentImageIndex];
        final long frameChain = swapchain;
        final int imageIndex = currentImageIndex;
        // -1 marks that no image is acquired, which is the same state polydium$discardAcquired
        // checks.
        currentImageIndex = -1;
        PresentThread.capture(() -> polydium$queuePresent(semaphore, frameChain, imageIndex));
    }

    @Override
    public void polydium$discardAcquired() {
        if (currentImageIndex == -1) {
            throw new IllegalStateException("No swapchain image is acquired");
        }

        // The submission waits on the current acquire semaphore without presenting, then the image
        // is marked as no longer acquired.
        try (VulkanQueue.Submission submission = device.graphicsQueue().beginSubmit()) {
            submission.waitSemaphore(acquireSemaphores[currentAcquireSemaphore], 0L, VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT);
        }
        currentImageIndex = -1;
    }

    @Unique
    private void polydium$queuePresent(long semaphore, long frameChain, int imageIndex) {
        int result = PresentThread.queuePresent(presentQueue, semaphore, frameChain, imageIndex);
        // This runs on the present thread. An out-of-date result is not thrown here but stored in
        // eatenException and the surface flags.
        if (result == VK_ERROR_OUT_OF_DATE_KHR) {
            swapchainSuboptimal = true;
            swapchainOutOfDate = true;
            eatenException = new SurfaceException("Failed to present image, swapchain out of date");
        } else if (result == VK_SUBOPTIMAL_KHR) {
            swapchainSuboptimal = true;
        } else {
            // Any result other than out-of-date or suboptimal goes to crashIfFailure.
            VulkanUtils.crashIfFailure(device, result, "Failed to present image");
        }
    }
}
