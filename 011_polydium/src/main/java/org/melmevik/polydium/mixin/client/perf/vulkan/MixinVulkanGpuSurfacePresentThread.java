/*
 * Moves swapchain presentation onto a separate present thread while PresentThread is capturing,
 * and keeps the surface's other entry points in step with it. present either drains and presents
 * directly, or captures a task that later runs queuePresent with the semaphore, swapchain and
 * image index copied at hand-off time. queuePresent turns the present result into the surface's
 * suboptimal, out-of-date and eaten-exception fields. configure, acquireNextTexture and
 * isSuboptimal drain first, so a pending present is finished before the swapchain is rebuilt, an
 * image is acquired or the flag is read. configure sets vulkanSurface and close clears it before
 * stopping the thread.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import static org.lwjgl.vulkan.KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR;
import static org.lwjgl.vulkan.KHRSwapchain.VK_SUBOPTIMAL_KHR;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.device.SurfaceException;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;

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

@Mixin(VulkanGpuSurface.class)
public abstract class MixinVulkanGpuSurfacePresentThread {
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VkQueue presentQueue;
    @Shadow private long swapchain;
    @Shadow private long[] presentSemaphores;
    @Shadow private int currentImageIndex;
    @Shadow private SurfaceException eatenException;
    @Shadow private boolean swapchainSuboptimal;
    @Shadow private boolean swapchainOutOfDate;

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$stopPresentThread(CallbackInfo ci) {
        PresentThread.vulkanSurface = false;
        PresentThread.stop();
    }

    @Inject(method = "configure", at = @At("HEAD"))
    private void polydium$drainBeforeConfigure(CallbackInfo ci) {
        PresentThread.vulkanSurface = true;
        PresentThread.drain();
    }

    @Inject(method = "acquireNextTexture", at = @At("HEAD"))
    private void polydium$drainPresentThread(CallbackInfo ci) {
        PresentThread.drain();
    }

    @Inject(method = "isSuboptimal", at = @At("HEAD"))
    private void polydium$drainBeforeSuboptimal(CallbackInfoReturnable<Boolean> cir) {
        PresentThread.drain();
    }

    // immediate mode gets one extra swapchain image, as long as the surface allows it
    @ModifyArg(method = "configure", at = @At(value = "INVOKE", target =
        "Lorg/lwjgl/vulkan/VkSwapchainCreateInfoKHR;minImageCount(I)Lorg/lwjgl/vulkan/VkSwapchainCreateInfoKHR;"))
    private int polydium$spareImmediateImage(int imageCount,
                                             @Local(argsOnly = true) GpuSurface.Configuration config,
                                             @Local VkSurfaceCapabilitiesKHR capabilities) {
        // Only immediate mode changes the count; every other present mode keeps the value the
        // original code computed.
        if (config.presentMode() != GpuSurface.PresentMode.IMMEDIATE) {
            return imageCount;
        }
        int maxImageCount = capabilities.maxImageCount();
        // A maxImageCount of 0 means the surface sets no upper limit. For example, with imageCount
        // 3 and max 3 the count stays 3, while with max 0 or 4 it becomes 4.
        if (maxImageCount != 0 && imageCount + 1 > maxImageCount) {
            return imageCount;
        }
        return imageCount + 1;
    }

    @WrapMethod(method = "present")
    private void polydium$handOffPresent(Operation<Void> original) {
        if (!PresentThread.isCapturing()) {
            // not capturing: finish any pending present, then present directly
            PresentThread.drain();
            original.call();
            return;
        }
        // Checked here before the hand-off, so the error is thrown on the calling thread and not
        // from the captured task.
        if (swapchainOutOfDate) {
            throw new IllegalStateException("Attempt to use out of date swapchain");
        }

        // hand the present off to the present thread
        long semaphore = presentSemaphores[currentImageIndex];
        long frameChain = swapchain;
        int imageIndex = currentImageIndex;
        // Set to -1 before capture, so the task depends only on the copied imageIndex.
        currentImageIndex = -1;
        PresentThread.capture(() -> polydium$queuePresent(semaphore, frameChain, imageIndex));
    }

    @Unique
    private void polydium$queuePresent(long semaphore, long frameChain, int imageIndex) {
        // Runs inside the captured task and writes the shadowed fields; acquireNextTexture and
        // isSuboptimal drain first, so they read these fields only after this has finished.
        int result = PresentThread.queuePresent(presentQueue, semaphore, frameChain, imageIndex);
        // Out of date is not thrown here: both flags are set and the exception is stored in
        // eatenException for the surface to handle.
        if (result == VK_ERROR_OUT_OF_DATE_KHR) {
            swapchainSuboptimal = true;
            swapchainOutOfDate = true;
            eatenException = new SurfaceException("Failed to present image, swapchain out of date");
        } else if (result == VK_SUBOPTIMAL_KHR) {
            swapchainSuboptimal = true;
        } else {
            // Any other result, success included, is passed to crashIfFailure.
            VulkanUtils.crashIfFailure(device, result, "Failed to present image");
        }
    }
}
