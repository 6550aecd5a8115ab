/*
 * Replaces the descriptor update in a Vulkan render pass with push descriptors whenever the device
 * allows them. The hook on the dirty check in pushDescriptors decides the path: if polydium$write
 * records every binding as a push descriptor, the check reads false and the normal update is
 * skipped. If anything is missing, the normal path runs. The write reads the bound pipeline's
 * layout entries, looks each one up by name in the pass's uniform or texture map, and fills one
 * write per entry on the stack.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanConst;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import java.util.HashMap;
import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.objectweb.asm.Opcodes;
import org.melmevik.polydium.client.perf.VulkanDescriptorWrites;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanDescriptorWrite {
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VulkanCommandEncoder encoder;
    @Shadow @Final private VkCommandBuffer commandBuffer;
    @Shadow protected VulkanRenderPipeline pipeline;
    @Shadow private boolean anyDescriptorDirty;
    @Shadow @Final protected HashMap<String, GpuBufferSlice> uniforms;
    @Shadow @Final protected HashMap<String, Object> textures;

    /**
     * Only the first read of anyDescriptorDirty is changed. The operands are ordered so that the
     * write is tried only when the flag is set, a pipeline is bound and the device reports
     * push-descriptor support. The null check must come before polydium$write, which dereferences
     * the pipeline. A successful write makes the result false, and the normal update does not run;
     * any false from the write keeps the result true.
     */
    @ModifyExpressionValue(method = "pushDescriptors", at = @At(value = "FIELD", target = "Lcom/mojang/blaze3d/vulkan/VulkanRenderPass;anyDescriptorDirty:Z", opcode = Opcodes.GETFIELD, ordinal = 0))
    private boolean polydium$writeDescriptors(final boolean original) {
        return original && (this.pipeline == null || !((VulkanLegacyRendering.Device) this.device).polydium$pushDescriptors() || !this.polydium$write());
    }

    /**
     * Returns true only when every layout entry was written and pushed. A false return leaves
     * anyDescriptorDirty set for the normal path to handle.
     */
    @Unique
    private boolean polydium$write() {
        // With validation on, the normal path is always used.
        if (VulkanRenderPass.VALIDATION) {
            return false;
        }
        final List<VulkanBindGroupLayout.Entry> entries = this.pipeline.layout().entries();
        final int entryCount = entries.size();
        try (final MemoryStack stack = MemoryStack.stackPush()) {
            // Write slot i matches layout entry i, so entryCount slots are allocated and
            // entryCount writes are pushed. For example, a layout of one uniform buffer and two
            // sampled images gives three writes, all in one push.
            final long writes = VulkanDescriptorWrites.writes(stack, entryCount);
            for (int i = 0; i < entryCount; i++) {
                final VulkanBindGroupLayout.Entry entry = entries.get(i);
                final VulkanBindGroupLayout.VulkanBindGroupEntryType type = entry.type();
                // Sampled images are looked up in the texture map and every other entry type in
                // the uniform map, both keyed by the entry name.
                final Object resource = type == VulkanBindGroupLayout.VulkanBindGroupEntryType.SAMPLED_IMAGE
                        ? this.textures.get(entry.name())
                        : this.uniforms.get(entry.name());
                // An early return inside the try still pops the stack frame, so the partly filled
                // writes are freed.
                if (resource == null) return false; // missing binding: leave the descriptors to the vanilla path
                final long write = VulkanDescriptorWrites.write(writes, i);
                if (type == VulkanBindGroupLayout.VulkanBindGroupEntryType.UNIFORM_BUFFER) {
                    VulkanDescriptorWrites.uniformBuffer(stack, write, (GpuBufferSlice) resource);
                } else if (type == VulkanBindGroupLayout.VulkanBindGroupEntryType.SAMPLED_IMAGE) {
                    // Texture map values are read through VulkanTextureBindingAccessor for the
                    // sampler and image view that the image write needs.
                    final VulkanTextureBindingAccessor texture = (VulkanTextureBindingAccessor) resource;
                    VulkanDescriptorWrites.imageSampler(stack, write, texture.polydium$sampler().vkSampler(), texture.polydium$view().vkImageView());
                } else if (type == VulkanBindGroupLayout.VulkanBindGroupEntryType.TEXEL_BUFFER) {
                    // Texel buffer writes also get the entry's format, converted by
                    // VulkanConst.toVk, plus the device and encoder.
                    VulkanDescriptorWrites.texelBuffer(stack, write, (GpuBufferSlice) resource, VulkanConst.toVk(entry.texelBufferFormat()), this.device, this.encoder);
                }
            }

            // Every binding is pushed at once into the current command buffer, against the
            // pipeline's layout.
            VulkanDescriptorWrites.push(this.commandBuffer, this.pipeline.pipelineLayout(), entryCount, writes);
        }

        // Cleared only after a complete push, so the normal path sees nothing left to update.
        this.anyDescriptorDirty = false;
        return true;
    }
}
