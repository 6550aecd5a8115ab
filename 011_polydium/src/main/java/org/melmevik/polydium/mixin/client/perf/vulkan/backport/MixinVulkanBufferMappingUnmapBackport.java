/*
 * Wraps the vmaUnmapMemory call in the Direct buffer's anonymous runnable with a condition that
 * reads the owning buffer's persistent-mapping flag.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import org.melmevik.polydium.client.perf.VulkanBufferMapping;
import org.melmevik.polydium.vulkan.VulkanGpuBuffer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Keeps the anonymous runnable in VulkanGpuBuffer.Direct from unmapping the
// buffer's memory while that buffer is persistently mapped.
@Mixin(targets = "org.melmevik.polydium.vulkan.VulkanGpuBuffer$Direct$1")
public abstract class MixinVulkanBufferMappingUnmapBackport {

    /**
     * Synthetic outer-instance field of the anonymous class, shadowed to reach the owning Direct
     * buffer.
     */
    @Shadow @Final VulkanGpuBuffer.Direct this$0;

    @WrapWithCondition(
        method = "run()V",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/util/vma/Vma;vmaUnmapMemory(JJ)V"
        )
    )
    private boolean polydium$keepPersistentMapping(long allocator, long allocation) {
        // False skips the unmap; the cast relies on Direct implementing VulkanBufferMapping at
        // runtime.
        return !((VulkanBufferMapping) this.this$0).polydium$isPersistentlyMapped();
    }

}
