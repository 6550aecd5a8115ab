/*
 * Replaces the render pass's descriptor update with a single push-descriptor write at the point
 * where the original code reads its dirty flag. polydium$write builds one write per entry of the
 * pipeline's bind group layout on a stack frame, looking textures and uniforms up by entry name.
 * It pushes them to the command buffer and only then clears the dirty flag. A false result leaves
 * the flag set, so the original update runs as if nothing had happened.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.HashMap;
import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.objectweb.asm.Opcodes;
import org.melmevik.polydium.client.perf.VulkanDescriptorWrites;
import org.melmevik.polydium.vulkan.VulkanBindGroupLayout;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanConst;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanRenderPass;
import org.melmevik.polydium.vulkan.VulkanRenderPipeline;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Writes a render pass's descriptors directly with push descriptors when the device
 * supports them. Any unmet precondition (no pipeline, validation enabled, no push
 * descriptor support, a missing binding) falls through to the original path.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanDescriptorWriteBackport {

    @Shadow
    @Final
    private VulkanDevice device;

    @Shadow
    @Final
    private VulkanCommandEncoder encoder;

    @Shadow
    @Final
    private VkCommandBuffer commandBuffer;

    @Shadow
    protected VulkanRenderPipeline pipeline;

    @Shadow
    private boolean anyDescriptorDirty;

    @Shadow
    @Final
    protected HashMap<String, GpuBufferSlice> uniforms;

    @Shadow
    @Final
    protected HashMap<String, VulkanRenderPass.TextureViewAndSampler> textures;

    /**
     * Reports the descriptors as clean to the original code once the push write
     * has committed; otherwise the original path runs.
     */
    @ModifyExpressionValue(
            method = "pushDescriptors",
            at = @At(value = "FIELD", target = "Lorg/melmevik/polydium/vulkan/VulkanRenderPass;anyDescriptorDirty:Z", opcode = Opcodes.GETFIELD, ordinal = 0)
    )
    private boolean polydium$writeDescriptors(boolean dirty) {
        // Order matters here: the cheap checks come first and polydium$write is the last operand,
        // so it runs only when every one of them passes; with dirty false nothing after the first
        // operand is evaluated.
        return dirty && (pipeline == null || VulkanRenderPass.VALIDATION || !device.pushDescriptors() || !polydium$write());
    }

    @Unique
    private boolean polydium$write() {
        VulkanRenderPipeline pipeline = this.pipeline;
        List<VulkanBindGroupLayout.Entry> entries = pipeline.layout().entries();
        int count = entries.size();

        // The write structs live on this MemoryStack frame, so a false return from inside the loop
        // pops them without pushing anything.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long writes = VulkanDescriptorWrites.writes(stack, count);
            // Write slot i belongs to layout entry i, so slot positions follow the layout's entry
            // order.
            for (int i = 0; i < count; i++) {
                VulkanBindGroupLayout.Entry entry = entries.get(i);
                VulkanBindGroupLayout.VulkanBindGroupEntryType type = entry.type();
                if (type == VulkanBindGroupLayout.VulkanBindGroupEntryType.SAMPLED_IMAGE) {
                    VulkanRenderPass.TextureViewAndSampler texture = this.textures.get(entry.name());
                    // A missing binding stops here before any push, so no partial descriptor set
                    // reaches the command buffer.
                    if (texture == null) return false;
                    VulkanDescriptorWrites.imageSampler(
                            stack,
                            VulkanDescriptorWrites.write(writes, i),
                            texture.sampler().vkSampler(),
                            texture.view().vkImageView()
                    );
                } else {
                    GpuBufferSlice value = this.uniforms.get(entry.name());
                    if (value == null) return false;
                    if (type == VulkanBindGroupLayout.VulkanBindGroupEntryType.UNIFORM_BUFFER) {
                        VulkanDescriptorWrites.uniformBuffer(stack, VulkanDescriptorWrites.write(writes, i), value);
                    } else if (type == VulkanBindGroupLayout.VulkanBindGroupEntryType.TEXEL_BUFFER) {
                        VulkanDescriptorWrites.texelBuffer(
                                stack,
                                VulkanDescriptorWrites.write(writes, i),
                                value,
                                VulkanConst.toVk(entry.texelBufferFormat()),
                                this.device,
                                this.encoder
                        );
                    } else {
                        // Other entry types only take their write slot.
                        VulkanDescriptorWrites.write(writes, i);
                    }
                }
            }

            // Every one of the count slots was claimed in the loop, including the slots of other
            // entry types, so the pushed array matches the layout entry for entry.
            VulkanDescriptorWrites.push(this.commandBuffer, pipeline.pipelineLayout(), count, writes);
        }
        // Cleared only after the push is recorded; an early false return leaves it set for the
        // original path.
        this.anyDescriptorDirty = false;
        return true;
    }
}
