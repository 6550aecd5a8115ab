/*
 * Suppresses the VMA unmap that runs when a mapped view closes, but only while the enclosing
 * direct buffer holds a persistent mapping.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import org.melmevik.polydium.client.perf.VulkanBufferMapping;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Closing a mapped view leaves a persistently mapped buffer mapped.
@Mixin(targets = "com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer$Direct$1")
public abstract class MixinVulkanBufferMappingUnmap {
    /**
     * This is the enclosing Direct buffer. The cast below works because MixinVulkanBufferMapping
     * adds VulkanBufferMapping to Direct.
     */
    @Shadow @Final VulkanGpuBuffer.Direct this$0;

    @WrapWithCondition(method = "run()V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/vma/Vma;vmaUnmapMemory(JJ)V"))
    private boolean polydium$keepPersistentMapping(long allocator, long allocation) {
        // Buffers without a kept pointer still unmap here; persistent ones are unmapped only by
        // the destroy hook.
        return !((VulkanBufferMapping) this.this$0).polydium$isPersistentlyMapped();
    }
}
