/*
 * Turns a buffer's first sole mapping into a persistent one. The wrapped vmaMapMemory call records
 * the pointer, later maps reuse it without calling VMA, and destroy() performs the single unmap. A
 * zero pointer field means no persistent mapping exists, and the companion unmap mixin reads that
 * through polydium$isPersistentlyMapped to skip vanilla's unmap.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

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

/**
 * Keeps a mapping made while the buffer holds a single mapping reference, and hands out the same
 * pointer on every later map until destroy() unmaps it.
 */
@Mixin(VulkanGpuBuffer.Direct.class)
public abstract class MixinVulkanBufferMapping implements VulkanBufferMapping {

    @Shadow
    @Final
    protected VulkanDevice device;

    @Shadow
    @Final
    private long vmaAllocation;

    @Shadow
    private int mappingRefCount;

    @Unique
    private long polydium$persistentPointer;

    @Override
    public boolean polydium$isPersistentlyMapped() {
        return polydium$persistentPointer != 0L;
    }

    @WrapOperation(method = "map(JJZZ)Lcom/mojang/blaze3d/buffers/GpuBufferSlice$MappedView;", at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/vma/Vma;vmaMapMemory(JJLorg/lwjgl/PointerBuffer;)I"))
    private int polydium$keepMapped(long allocator, long allocation, PointerBuffer pointer, Operation<Integer> original) {
        // Read before the map call. Only a mapping made while the reference count is exactly 1 is
        // kept, so maps taken alongside other live views are mapped and unmapped normally.
        boolean onlyView = this.mappingRefCount == 1;
        if (this.polydium$persistentPointer != 0L) {
            // Writes the kept pointer into slot 0, where vmaMapMemory would put it, so the caller
            // receives the same address as the first map.
            pointer.put(0, this.polydium$persistentPointer);
            return VK10.VK_SUCCESS;
        }
        int result = original.call(allocator, allocation, pointer);
        // A failed map stores nothing, and its error code is passed back unchanged.
        if (result == VK10.VK_SUCCESS && onlyView) {
            this.polydium$persistentPointer = pointer.get(0);
        }
        return result;
    }

    @Inject(method = "destroy()V", at = @At("HEAD"))
    private void polydium$releaseMapping(CallbackInfo ci) {
        if (this.polydium$persistentPointer != 0L) {
            Vma.vmaUnmapMemory(this.device.vma(), this.vmaAllocation);
            // Cleared so that a repeated destroy() does not unmap twice.
            this.polydium$persistentPointer = 0L;
        }
    }
}
