/*
 * Stops draws in a Vulkan render pass when its pending descriptors would sample a closed texture
 * view. At each draw method's pushDescriptors call, the uniforms are scanned if descriptors are
 * dirty, and the verdict is stored in polydium$skipDraw. The draw command later in the same method
 * checks that flag, so one decision covers both the push and the draw. Every draw entry point
 * (direct, multi and indirect, indexed or not) is wrapped at both points, so the flag is rewritten
 * before each draw reads it.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import it.unimi.dsi.fastutil.objects.ReferenceList;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDescriptorWrites;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanClosedTextureSkip {
    @Shadow private boolean anyDescriptorDirty;
    @Shadow @Final protected ReferenceList<Object> uniforms;

    /**
     * Valid only from a draw method's pushDescriptors call to its draw command, and set afresh on
     * every draw.
     */
    @Unique
    private boolean polydium$skipDraw;

    // Skips both the descriptor push and the draw when a dirty descriptor set samples a closed texture.
    @WrapWithCondition(method = {
            "drawIndexed(IIIII)V", "multiDrawIndexed(Ljava/nio/IntBuffer;III)V",
            "drawIndexedIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V",
            "draw(IIII)V", "multiDraw(Ljava/nio/IntBuffer;III)V",
            "drawIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V"
    }, at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanRenderPass;pushDescriptors()V"))
    private boolean polydium$refuseClosedTextures(VulkanRenderPass pass) {
        // The scan runs only when a descriptor is dirty. With clean descriptors the flag becomes
        // false without looking at the uniforms.
        this.polydium$skipDraw = this.anyDescriptorDirty && this.polydium$samplesClosedTexture();
        // On a skip, VulkanDynamicState's descriptor tracking is also reset through
        // forgetDescriptors.
        if (this.polydium$skipDraw) VulkanDynamicState.forgetDescriptors();
        return !this.polydium$skipDraw;
    }

    @Unique
    private boolean polydium$samplesClosedTexture() {
        // An index loop over the uniform list that checks only TextureViewAndSampler entries; an
        // empty list gives false.
        for (int index = 0; index < this.uniforms.size(); index++) {
            if (this.uniforms.get(index) instanceof TextureViewAndSampler texture
                    && VulkanDescriptorWrites.closed(texture.view())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each draw wrapper below only reads the flag set at the push and never re-scans the uniforms.
     */
    @WrapWithCondition(method = "drawIndexed(IIIII)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdDrawIndexed(Lorg/lwjgl/vulkan/VkCommandBuffer;IIIII)V"))
    private boolean polydium$drawIndexed(VkCommandBuffer commandBuffer, int indexCount, int instanceCount,
                                         int firstIndex, int vertexOffset, int firstInstance) {
        return !this.polydium$skipDraw;
    }

    /**
     * The multi-draw variants wrap the native EXTMultiDraw calls, which take raw info addresses,
     * under the same flag.
     */
    @WrapWithCondition(method = "multiDrawIndexed(Ljava/nio/IntBuffer;III)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/EXTMultiDraw;nvkCmdDrawMultiIndexedEXT(Lorg/lwjgl/vulkan/VkCommandBuffer;IJIIIJ)V"))
    private boolean polydium$multiDrawIndexed(VkCommandBuffer commandBuffer, int drawCount, long indexInfo, int instanceCount, int firstInstance, int stride, long vertexOffset) {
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
     * One handler serves both indirect methods, since vkCmdDrawIndexedIndirect and
     * vkCmdDrawIndirect share the same argument list.
     */
    @WrapWithCondition(method = {"drawIndexedIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V", "drawIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V"},
            at = {
                    @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdDrawIndexedIndirect(Lorg/lwjgl/vulkan/VkCommandBuffer;JJII)V"),
                    @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdDrawIndirect(Lorg/lwjgl/vulkan/VkCommandBuffer;JJII)V")
            })
    private boolean polydium$drawIndirect(VkCommandBuffer commandBuffer, long buffer, long offset, int drawCount, int stride) {
        return !this.polydium$skipDraw;
    }
}
