/*
 * Keeps a VMA mapping of a direct GPU buffer open across map calls. The first successful map made
 * while the ref count is 1 stores the returned pointer. Later maps are answered from that pointer,
 * and destroy releases it once. The companion unmap mixin reads polydium$isPersistentlyMapped so
 * that closing a view leaves such memory mapped.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.vulkan.VK10;
import org.melmevik.polydium.client.perf.VulkanBufferMapping;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Keeps the first mapping of a buffer alive until the buffer is destroyed and hands its
// pointer back on later maps instead of mapping again.
@Mixin(VulkanGpuBuffer.Direct.class)
public abstract class MixinVulkanBufferMapping implements VulkanBufferMapping {
    @Shadow @Final protected VulkanDevice device;
    @Shadow @Final private long vmaAllocation;
    @Shadow private int mappingRefCount;

    /**
     * Zero means no persistent mapping is held; any other value is the address VMA returned for
     * this allocation.
     */
    @Unique
    private long polydium$persistentPointer;

    @Override
    public boolean polydium$isPersistentlyMapped() {
        return this.polydium$persistentPointer != 0L;
    }

    @WrapOperation(method = "map(JJZZ)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice$MappedView;", at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/vma/Vma;vmaMapMemory(JJLorg/lwjgl/PointerBuffer;)I"))
    private int polydium$keepMapped(long allocator, long allocation, PointerBuffer pointer,
                                    Operation<Integer> original) {
        // Read before the original call runs. When more views are already open, for example with a
        // count of 2, the memory is mapped normally but the pointer is not kept.
        boolean onlyView = this.mappingRefCount == 1;
        if (this.polydium$persistentPointer != 0L) {
            // Fills slot 0 as vmaMapMemory would, so the caller gets the kept pointer and
            // VK_SUCCESS without a second VMA map.
            pointer.put(0, this.polydium$persistentPointer);
            return VK10.VK_SUCCESS;
        }
        int result = original.call(allocator, allocation, pointer);
        // A failed map stores nothing, so the next qualifying map tries to keep its pointer again.
        if (result == VK10.VK_SUCCESS && onlyView) {
            this.polydium$persistentPointer = pointer.get(0);
        }
        return result;
    }

    @Inject(method = "destroy()V", at = @At("HEAD"))
    private void polydium$releaseMapping(CallbackInfo ci) {
        // Unmaps once for the kept mapping and clears the pointer, so a repeated destroy does not
        // unmap again.
        if (this.polydium$persistentPointer != 0L) {
            Vma.vmaUnmapMemory(this.device.vma(), this.vmaAllocation);
            this.polydium$persistentPointer = 0L;
        }
    }
}
