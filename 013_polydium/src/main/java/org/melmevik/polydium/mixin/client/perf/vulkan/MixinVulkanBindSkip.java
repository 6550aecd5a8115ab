/*
 * Filters redundant bind commands recorded by a Vulkan render pass. Each wrapped bind call first
 * asks a change tracker whether the new value differs from the last one bound, and the call is
 * dropped when it does not. Pipeline changes are checked through static VulkanDynamicState, given
 * the command buffer's address. Vertex and index buffers are checked through a Bindings instance
 * owned by each render pass. The vertex path replaces vanilla's LongBuffer-based call with a
 * raw-pointer call, which is why the LongBuffer allocation is also wrapped.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips Vulkan pipeline, vertex buffer and index buffer binds that would re-bind what is already
 * bound.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanBindSkip {

    /**
     * One tracker per render pass object, so buffer bind history is never shared between passes.
     */
    @Unique
    private final VulkanDynamicState.Bindings polydium$bindings = new VulkanDynamicState.Bindings();

    @WrapWithCondition(method = "setPipeline", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindPipeline(Lorg/lwjgl/vulkan/VkCommandBuffer;IJ)V"))
    private boolean polydium$bindChangedPipeline(VkCommandBuffer commandBuffer, int bindPoint, long pipeline) {
        // Returning false makes MixinExtras drop the vkCmdBindPipeline call entirely.
        return VulkanDynamicState.changesPipeline(commandBuffer.address(), pipeline);
    }

    // The vertex buffer bind below writes its own arguments, so vanilla's LongBuffer is never needed.
    @WrapOperation(method = "setVertexBuffer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/system/MemoryStack;longs(J)Ljava/nio/LongBuffer;"))
    private LongBuffer polydium$skipBindBuffers(MemoryStack stack, long value, Operation<LongBuffer> original) {
        return null;
    }

    // Binds only when the slot's buffer or offset changed, passing both values in one stack allocation.
    @WrapOperation(method = "setVertexBuffer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindVertexBuffers(Lorg/lwjgl/vulkan/VkCommandBuffer;ILjava/nio/LongBuffer;Ljava/nio/LongBuffer;)V"))
    private void polydium$bindVertexBufferDirectly(VkCommandBuffer commandBuffer, int slot, LongBuffer buffers, LongBuffer offsets, Operation<Void> original, @Local MemoryStack stack, @Local(ordinal = 0) long buffer, @Local(ordinal = 1) long offset) {
        // This early return skips the bind, and vanilla's original operation is not called on
        // either path.
        if (!polydium$bindings.changesVertexBuffer(slot, buffer, offset)) {
            return;
        }
        // Allocates 16 bytes with 8-byte alignment on vanilla's stack. Bytes 0–7 hold the buffer
        // handle and bytes 8–15 the offset, and the two addresses are passed as one-element arrays
        // with a count of 1.
        long values = stack.nmalloc(8, 16);
        MemoryUtil.memPutLong(values, buffer);
        MemoryUtil.memPutLong(values + 8L, offset);
        VK10.nvkCmdBindVertexBuffers(commandBuffer, slot, 1, values, values + 8L);
    }

    @WrapWithCondition(method = "setIndexBuffer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindIndexBuffer(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V"))
    private boolean polydium$bindChangedIndexBuffer(VkCommandBuffer commandBuffer, long buffer, long offset, int indexType) {
        // Returning false drops the index buffer bind when buffer, offset and index type all match
        // what this pass last bound.
        return polydium$bindings.changesIndexBuffer(buffer, offset, indexType);
    }
}
