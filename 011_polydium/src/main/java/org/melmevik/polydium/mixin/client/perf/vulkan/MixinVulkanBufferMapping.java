/*
 * Keeps a Direct GPU buffer's VMA mapping open after it is first mapped, so later map calls reuse
 * the same host pointer instead of mapping again. A pointer is saved only when a vmaMapMemory call
 * succeeds while mappingRefCount reads 1. Each later map writes that pointer into the caller's
 * PointerBuffer and reports VK_SUCCESS. The companion unmap mixin skips unmapping while the
 * pointer is held, and destroy releases the one kept mapping.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import static org.lwjgl.vulkan.VK10.VK_SUCCESS;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.util.vma.Vma;
import org.melmevik.polydium.client.perf.VulkanBufferMapping;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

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

    /**
     * Host address of the kept mapping. A value of 0 means none is held, which is what
     * polydium$isPersistentlyMapped reports.
     */
    @Unique
    private long polydium$persistentPointer;

    @Override
    public boolean polydium$isPersistentlyMapped() {
        return polydium$persistentPointer != 0L;
    }

    @WrapOperation(
        method = "map(JJZZ)Lcom/mojang/blaze3d/buffers/GpuBufferSlice$MappedView;",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/util/vma/Vma;vmaMapMemory(JJLorg/lwjgl/PointerBuffer;)I"
        )
    )
    private int polydium$keepMapped(
        final long allocator,
        final long allocation,
        final PointerBuffer pointer,
        final Operation<Integer> original
    ) {
        // Read before the original call, so the decision uses the count as it stands when this map
        // runs.
        final boolean onlyView = this.mappingRefCount == 1;

        // Reuse path: no VMA call is made, so VMA's own map count is not raised again.
        if (this.polydium$persistentPointer != 0L) {
            pointer.put(0, this.polydium$persistentPointer);

            return VK_SUCCESS;
        }

        final int result = original.call(allocator, allocation, pointer);

        // A failed map leaves the field at 0, so the next map tries VMA again.
        if (result == VK_SUCCESS && onlyView) {
            this.polydium$persistentPointer = pointer.get(0);
        }

        return result;
    }

    @Inject(method = "destroy()V", at = @At("HEAD"))
    private void polydium$releaseMapping(final CallbackInfo ci) {
        // Releases the single mapping kept by polydium$keepMapped, then resets the field so a
        // second destroy does not unmap again.
        if (this.polydium$persistentPointer != 0L) {
            Vma.vmaUnmapMemory(this.device.vma(), this.vmaAllocation);

            this.polydium$persistentPointer = 0L;
        }
    }
}
