/*
 * Filters redundant Vulkan bind commands in a render pass, so a pipeline, vertex buffer or index
 * buffer bind is issued only when a tracker reports a change. Pipeline checks go to the static
 * VulkanDynamicState and are keyed by the command buffer's native address. Vertex and index checks
 * go to a Bindings object that each pass owns. For vertex buffers, the stack LongBuffers are
 * replaced with null, and the handle and offset are written into raw stack memory for the native
 * bind call.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanBindSkip {
    /**
     * Each VulkanRenderPass instance gets its own tracker, so vertex and index bind history is not
     * shared between passes.
     */
    @Unique
    private final VulkanDynamicState.Bindings polydium$bindings = new VulkanDynamicState.Bindings();

    @WrapWithCondition(method = "setPipeline", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindPipeline(Lorg/lwjgl/vulkan/VkCommandBuffer;IJ)V"))
    private boolean polydium$bindChangedPipeline(VkCommandBuffer commandBuffer, int bindPoint, long pipeline) {
        // Returning false drops the vkCmdBindPipeline call. The key is the command buffer address,
        // so pipeline history follows the command buffer rather than this pass.
        return VulkanDynamicState.changesPipeline(commandBuffer.address(), pipeline);
    }

    // The buffers are written straight to the stack below, so the LongBuffer wrappers are never built.
    @WrapOperation(method = "setVertexBuffer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/system/MemoryStack;longs(J)Ljava/nio/LongBuffer;"))
    private LongBuffer polydium$skipBindBuffers(MemoryStack stack, long value, Operation<LongBuffer> original) {
        return null;
    }

    /**
     * The original operation is never called here, so the null LongBuffers from the wrapper above
     * never reach Vulkan. The handle and offset come from the method's first and second long
     * locals instead.
     */
    @WrapOperation(method = "setVertexBuffer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindVertexBuffers(Lorg/lwjgl/vulkan/VkCommandBuffer;ILjava/nio/LongBuffer;Ljava/nio/LongBuffer;)V"))
    private void polydium$bindVertexBufferDirectly(VkCommandBuffer commandBuffer, int slot,
                                                   LongBuffer buffers, LongBuffer offsets,
                                                   Operation<Void> original,
                                                   @Local MemoryStack stack,
                                                   @Local(ordinal = 0) long buffer,
                                                   @Local(ordinal = 1) long offset) {
        // An unchanged slot, handle and offset returns before any stack memory is taken.
        if (!polydium$bindings.changesVertexBuffer(slot, buffer, offset)) return;
        // Takes sixteen bytes at 8-byte alignment from the method's own MemoryStack, with the
        // handle at values and the offset at values + 8.
        long values = stack.nmalloc(8, 16);
        MemoryUtil.memPutLong(values, buffer);
        MemoryUtil.memPutLong(values + 8, offset);
        // The native variant takes raw addresses and binds a count of 1, starting at slot.
        VK10.nvkCmdBindVertexBuffers(commandBuffer, slot, 1, values, values + 8);
    }

    @WrapWithCondition(method = "setIndexBuffer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindIndexBuffer(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V"))
    private boolean polydium$bindChangedIndexBuffer(VkCommandBuffer commandBuffer, long buffer, long offset, int indexType) {
        // The index bind runs only when changesIndexBuffer reports a change for this buffer,
        // offset and index type.
        return polydium$bindings.changesIndexBuffer(buffer, offset, indexType);
    }
}
