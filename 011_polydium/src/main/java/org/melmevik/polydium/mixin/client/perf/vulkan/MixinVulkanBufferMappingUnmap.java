/*
 * Stops the unmap task created inside a Direct buffer from calling vmaUnmapMemory while that
 * buffer holds a persistent mapping. The mapping therefore stays valid until the buffer's destroy
 * releases it.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import org.melmevik.polydium.client.perf.VulkanBufferMapping;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.mojang.blaze3d.vulkan.VulkanGpuBuffer$Direct$1")
public abstract class MixinVulkanBufferMappingUnmap {

    /**
     * Synthetic reference to the enclosing Direct buffer, whose mapping state decides the unmap.
     */
    @Shadow
    @Final
    VulkanGpuBuffer.Direct this$0;

    @WrapWithCondition(
        method = "run()V",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/util/vma/Vma;vmaUnmapMemory(JJ)V"
        )
    )
    private boolean polydium$keepPersistentMapping(final long allocator, final long allocation) {
        // Returning false skips the unmap; buffers without a kept pointer unmap as before.
        return !((VulkanBufferMapping) this.this$0).polydium$isPersistentlyMapped();
    }
}
