/*
 * Suppresses the vmaUnmapMemory call in the buffer's anonymous unmap task whenever the owning
 * buffer holds a persistent pointer, leaving that mapping for destroy() to release.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import org.melmevik.polydium.client.perf.VulkanBufferMapping;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The other half of {@link MixinVulkanBufferMapping}: vanilla's unmap is skipped while the buffer
 * is persistently mapped.
 */
@Mixin(targets = "com.mojang.blaze3d.vulkan.VulkanGpuBuffer$Direct$1")
public abstract class MixinVulkanBufferMappingUnmap {

    @Shadow
    @Final
    VulkanGpuBuffer.Direct this$0;

    @WrapWithCondition(method = "run()V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/vma/Vma;vmaUnmapMemory(JJ)V"))
    private boolean polydium$keepPersistentMapping(long allocator, long allocation) {
        // this$0 is the enclosing Direct buffer. The cast works because MixinVulkanBufferMapping
        // applies VulkanBufferMapping to that class.
        return !((VulkanBufferMapping) this.this$0).polydium$isPersistentlyMapped();
    }
}
