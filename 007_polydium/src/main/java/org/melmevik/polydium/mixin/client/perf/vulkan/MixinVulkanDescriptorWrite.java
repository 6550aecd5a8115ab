/*
 * Replaces the render pass's dirty-descriptor handling with a direct push of descriptor writes
 * when a pipeline is bound and the device reports push-descriptor support. The injected read of
 * anyDescriptorDirty decides whether pushDescriptors continues on its own path. It sees false only
 * after polydium$write has recorded every binding into the command buffer and cleared the flag.
 * Any unset binding makes the write give up, leaving the flag set so the original path runs.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSampler;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import it.unimi.dsi.fastutil.objects.ReferenceList;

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

/**
 * Pushes Vulkan descriptors directly when the device supports push descriptors.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanDescriptorWrite {
    /**
     * The device and encoder feed the texel buffer write, and commandBuffer receives the push. The
     * uniforms list holds one binding per pipeline uniform, in the same order as the pipeline's
     * uniform descriptions.
     */
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VulkanCommandEncoder encoder;
    @Shadow @Final private VkCommandBuffer commandBuffer;
    @Shadow protected VulkanRenderPipeline pipeline;
    @Shadow private boolean anyDescriptorDirty;
    @Shadow protected @Final ReferenceList<Object> uniforms;

    @ModifyExpressionValue(
        method = "pushDescriptors",
        at = @At(value = "FIELD", target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanRenderPass;anyDescriptorDirty:Z", opcode = Opcodes.GETFIELD, ordinal = 0)
    )
    private boolean polydium$writeDescriptors(boolean anyDescriptorDirty) {
        // Short-circuit order matters: polydium$write is called only when descriptors are dirty, a
        // pipeline is bound and the device flag is true. Returning false to the original skips its
        // own descriptor work because the push already happened.
        return anyDescriptorDirty && (this.pipeline == null
            || !((VulkanLegacyRendering.Device) this.device).polydium$pushDescriptors()
            || !this.polydium$write());
    }

    @Unique
    private boolean polydium$write() {
        VulkanRenderPipeline renderPipeline = this.pipeline;
        List<BindGroupLayout.UniformDescription> uniforms = renderPipeline.uniforms();
        int count = uniforms.size();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The write structs live in this stack frame, so they are freed when the try block
            // exits, including on the early return below.
            long writes = VulkanDescriptorWrites.writes(stack, count);
            for (int i = 0; i < count; i++) {
                BindGroupLayout.UniformDescription description = uniforms.get(i);
                UniformType type = description.type();
                Object binding = this.uniforms.get(i);
                // A missing binding aborts before anything is pushed. For example, with three
                // uniforms and a null second binding, the loop stops at index 1 and returns false
                // with the dirty flag still set.
                if (binding == null) return false;

                long write = VulkanDescriptorWrites.write(writes, i);
                // Uniform types other than these three get no binding data added to their write
                // entry.
                if (type == UniformType.UNIFORM_BUFFER) {
                    VulkanDescriptorWrites.uniformBuffer(stack, write, (GpuBufferSlice) binding);
                } else if (type == UniformType.COMBINED_IMAGE_SAMPLER) {
                    TextureViewAndSampler texture = (TextureViewAndSampler) binding;
                    VulkanDescriptorWrites.imageSampler(
                        stack,
                        write,
                        ((VulkanGpuSampler) (Object) texture.sampler()).vkSampler(),
                        ((VulkanGpuTextureView) texture.view()).vkImageView()
                    );
                } else if (type == UniformType.TEXEL_BUFFER) {
                    VulkanDescriptorWrites.texelBuffer(
                        stack,
                        write,
                        (GpuBufferSlice) binding,
                        VulkanConst.toVk(description.gpuFormat()),
                        this.device,
                        this.encoder
                    );
                }
            }
            VulkanDescriptorWrites.push(this.commandBuffer, renderPipeline.pipelineLayout(), count, writes);
        }
        // The flag is cleared only after the push, so a failed attempt leaves the original path
        // responsible.
        this.anyDescriptorDirty = false;
        return true;
    }
}
