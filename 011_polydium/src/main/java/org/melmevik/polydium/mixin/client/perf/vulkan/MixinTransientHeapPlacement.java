/*
 * Adjusts how transient Vulkan blocks are allocated and tags those placed in a poor heap. The
 * usage argument is switched to prefer device memory when mapped GPU staging is served from device
 * memory. The buffer creation call is rerouted so the memory type it picked is stored in a field.
 * The return hook then reads and clears that field, checks the type against a lazily built
 * placement, and adds the block to the shared SUBOPTIMAL set if it qualifies. Each free removes
 * the block from that set again.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import static org.lwjgl.vulkan.VK10.VK_SUCCESS;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanTransientMemory;

import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.util.vma.VmaAllocationInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.melmevik.polydium.client.perf.TransientHeapPlacement;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanTransientMemory.class)
public abstract class MixinTransientHeapPlacement {

    @Shadow
    @Final
    private VulkanDevice device;
    @Shadow
    @Final
    private boolean useDeviceMemoryForMappedGpuStaging;

    /**
     * Built on the first allocation that has a recorded memory type, from the physical device and
     * the staging flag, then reused for all later checks.
     */
    @Unique
    private TransientHeapPlacement polydium$placement;
    /**
     * Holds -1 when no type is recorded; it carries the value from the create call to the return
     * hook of the same allocateVulkanBlock call.
     */
    @Unique
    private int polydium$memoryType = -1;

    // Prefer device memory when mapped GPU staging is served from device memory.
    @ModifyArg(method = "allocateVulkanBlock",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/vma/VmaAllocationCreateInfo;usage(I)Lorg/lwjgl/util/vma/VmaAllocationCreateInfo;"))
    private int polydium$preferDeviceOnUnifiedMemory(final int usage) {
        return useDeviceMemoryForMappedGpuStaging ? Vma.VMA_MEMORY_USAGE_AUTO_PREFER_DEVICE : usage;
    }

    // Passes our own allocation info so the chosen memory type can be recorded.
    @WrapOperation(method = "allocateVulkanBlock", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/util/vma/Vma;vmaCreateBuffer(JLorg/lwjgl/vulkan/VkBufferCreateInfo;"
                    + "Lorg/lwjgl/util/vma/VmaAllocationCreateInfo;Ljava/nio/LongBuffer;"
                    + "Lorg/lwjgl/PointerBuffer;Lorg/lwjgl/util/vma/VmaAllocationInfo;)I"))
    private int polydium$captureMemoryType(final long allocator, final VkBufferCreateInfo bufferInfo,
            final VmaAllocationCreateInfo allocationCreateInfo, final LongBuffer buffer,
            final PointerBuffer allocation, final VmaAllocationInfo ignored,
            final Operation<Integer> original) {
        // The info struct lives on the memory stack and is released when the try block ends, so
        // memoryType must be read before leaving it.
        try (final var stack = MemoryStack.stackPush()) {
            final VmaAllocationInfo info = VmaAllocationInfo.calloc(stack);
            final int result = original.call(allocator, bufferInfo, allocationCreateInfo, buffer, allocation, info);
            // A failed create stores -1, so the return hook marks nothing for that call.
            polydium$memoryType = result == VK_SUCCESS ? info.memoryType() : -1;
            return result;
        }
    }

    // Marks the returned block if its memory type is a suboptimal placement.
    @Inject(method = "allocateVulkanBlock", at = @At("RETURN"))
    private void polydium$markSuboptimal(final long size, final boolean staging,
            final CallbackInfoReturnable<Object> cir) {
        final int memoryType = polydium$memoryType;
        // Cleared before any check so that a later allocation whose create call never ran cannot
        // reuse a stale type.
        polydium$memoryType = -1;
        if (memoryType == -1) {
            return;
        }

        if (polydium$placement == null) {
            polydium$placement = new TransientHeapPlacement(
                    device.vkDevice().getPhysicalDevice(),
                    useDeviceMemoryForMappedGpuStaging);
        }
        // Staging only counts when it is not served from device memory; for example, staging true
        // with device-memory staging passes false.
        if (polydium$placement.suboptimal(memoryType, staging && !useDeviceMemoryForMappedGpuStaging)) {
            TransientHeapPlacement.SUBOPTIMAL.add(cir.getReturnValue());
        }
    }

    // Covers every free, however the block was recycled.
    @Inject(method = "freeVulkanBlock", at = @At("HEAD"))
    private void polydium$forgetFreedBlock(@Coerce final Object block, final CallbackInfo ci) {
        // Runs before the original free, so the set drops the block whether it came through
        // rotation or another path.
        TransientHeapPlacement.SUBOPTIMAL.remove(block);
    }
}
