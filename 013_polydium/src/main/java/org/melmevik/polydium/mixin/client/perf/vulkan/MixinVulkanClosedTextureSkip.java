/*
 * Guards every draw method of a render pass against sampling a closed texture. The pushDescriptors
 * wrapper decides, once per draw call, whether to refuse, and stores the decision in
 * polydium$skipDraw. Each Vulkan draw command wrapped later in the same method reads that flag. So
 * the push and the draw are refused together, and the flag reflects the check made by the most
 * recent draw method.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import java.util.HashMap;
import java.util.List;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDescriptorWrites;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Refuses a draw, together with its descriptor push, when a dirty descriptor set would sample a
 * closed texture.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanClosedTextureSkip {

    @Shadow
    private boolean anyDescriptorDirty;

    @Shadow
    protected VulkanRenderPipeline pipeline;

    @Shadow
    @Final
    protected HashMap<String, Object> textures;

    /**
     * Set only by polydium$refuseClosedTextures, and false until the first draw of this pass.
     */
    @Unique
    private boolean polydium$skipDraw;

    @WrapWithCondition(method = {"drawIndexed(IIIII)V", "multiDrawIndexed(Ljava/nio/IntBuffer;III)V", "drawIndexedIndirect(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;I)V", "draw(IIII)V", "multiDraw(Ljava/nio/IntBuffer;III)V", "drawIndirect(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;I)V"}, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vulkan/VulkanRenderPass;pushDescriptors()V"))
    private boolean polydium$refuseClosedTextures(VulkanRenderPass pass) {
        // Textures are only scanned when the descriptors are about to be rewritten.
        this.polydium$skipDraw = this.anyDescriptorDirty && this.polydium$samplesClosedTexture();
        if (this.polydium$skipDraw) {
            // With the push refused, the descriptor record in VulkanDynamicState is cleared rather
            // than left describing writes that never happened.
            VulkanDynamicState.forgetDescriptors();
        }
        return !this.polydium$skipDraw;
    }

    @Unique
    private boolean polydium$samplesClosedTexture() {
        // Only the current pipeline's layout entries are checked, and an empty layout yields
        // false.
        List<VulkanBindGroupLayout.Entry> entries = this.pipeline.layout().entries();
        for (int index = 0; index < entries.size(); index++) {
            VulkanBindGroupLayout.Entry entry = entries.get(index);
            // A missing name, or a binding that is not a VulkanTextureBindingAccessor, fails the
            // instanceof test and is passed over. For example, a pipeline with a uniform entry and
            // one sampled image whose view is closed returns true at the sampled image, without
            // checking any later entries.
            if (entry.type() == VulkanBindGroupLayout.VulkanBindGroupEntryType.SAMPLED_IMAGE
                    && this.textures.get(entry.name()) instanceof VulkanTextureBindingAccessor texture
                    && VulkanDescriptorWrites.closed(texture.polydium$view())) {
                return true;
            }
        }
        return false;
    }

    @WrapWithCondition(method = "drawIndexed(IIIII)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdDrawIndexed(Lorg/lwjgl/vulkan/VkCommandBuffer;IIIII)V"))
    private boolean polydium$drawIndexed(VkCommandBuffer commandBuffer, int indexCount, int instanceCount, int firstIndex, int vertexOffset, int firstInstance) {
        // Pairs with the push refusal in drawIndexed, and the same pattern repeats for each draw
        // variant below.
        return !this.polydium$skipDraw;
    }

    @WrapWithCondition(method = "multiDrawIndexed(Ljava/nio/IntBuffer;III)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/EXTMultiDraw;nvkCmdDrawMultiIndexedEXT(Lorg/lwjgl/vulkan/VkCommandBuffer;IJIIIJ)V"))
    private boolean polydium$multiDrawIndexed(VkCommandBuffer commandBuffer, int drawCount, long indexInfo, int instanceCount, int firstInstance, int stride, long vertexOffset) {
        // The multi-draw extension call is skipped the same way, so no EXT draw reaches the
        // command buffer for a refused draw.
        return !this.polydium$skipDraw;
    }

    @WrapWithCondition(method = "draw(IIII)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdDraw(Lorg/lwjgl/vulkan/VkCommandBuffer;IIII)V"))
    private boolean polydium$draw(VkCommandBuffer commandBuffer, int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        return !this.polydium$skipDraw;
    }

    @WrapWithCondition(method = "multiDraw(Ljava/nio/IntBuffer;III)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/EXTMultiDraw;nvkCmdDrawMultiEXT(Lorg/lwjgl/vulkan/VkCommandBuffer;IJIII)V"))
    private boolean polydium$multiDraw(VkCommandBuffer commandBuffer, int drawCount, long vertexInfo, int instanceCount, int firstInstance, int stride) {
        return !this.polydium$skipDraw;
    }

    /**
     * One handler covers both indirect methods because vkCmdDrawIndexedIndirect and
     * vkCmdDrawIndirect take the same argument list: buffer, offset, draw count and stride.
     */
    @WrapWithCondition(method = {"drawIndexedIndirect(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;I)V", "drawIndirect(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;I)V"}, at = {@At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdDrawIndexedIndirect(Lorg/lwjgl/vulkan/VkCommandBuffer;JJII)V"), @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdDrawIndirect(Lorg/lwjgl/vulkan/VkCommandBuffer;JJII)V")})
    private boolean polydium$drawIndirect(VkCommandBuffer commandBuffer, long buffer, long offset, int drawCount, int stride) {
        return !this.polydium$skipDraw;
    }
}
