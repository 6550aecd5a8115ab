/*
 * Caches the last pipeline, slot-0 vertex buffer and index buffer bound on each render pass
 * instance's command buffer, and lets a bind through only when it differs from the cache. Pipeline
 * binds leave the decision to VulkanDynamicState, keyed by the command buffer's native address.
 * Non-null vertex slices are bound through a native call built here, which replaces the original
 * setVertexBuffer body. The wrapper on the original call covers binds that still reach it. Index
 * binds are compared on handle, offset and index type together.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Skips redundant pipeline, vertex buffer and index buffer binds. Only vertex
/// buffer binds at slot 0 are tracked
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanBindSkip {
    @Shadow
    @Final
    private VkCommandBuffer commandBuffer;

    @Unique
    private long polydium$boundPipeline;

    @Unique
    private long polydium$boundVertexBuffer;

    @Unique
    private long polydium$boundVertexOffset;

    @Unique
    private long polydium$boundIndexBuffer;

    @Unique
    private long polydium$boundIndexOffset;

    @Unique
    private int polydium$boundIndexType;

    /// Forwards the bind only when VulkanDynamicState reports a pipeline change
    @WrapWithCondition(
        method = "setPipeline",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindPipeline(Lorg/lwjgl/vulkan/VkCommandBuffer;IJ)V")
    )
    private boolean polydium$bindChangedPipeline(VkCommandBuffer commandBuffer, int bindPointGraphics, long pipeline) {
        // Recorded before the check, so it holds the requested pipeline whether or not the bind is
        // issued.
        this.polydium$boundPipeline = pipeline;
        return VulkanDynamicState.changesPipeline(commandBuffer.address(), pipeline);
    }

    /// Binds the vertex buffer through the unchecked native call, skipping the bind
    /// when slot 0 already has the same buffer and offset bound
    @Inject(method = "setVertexBuffer", at = @At("HEAD"), cancellable = true)
    private void polydium$bindVertexBufferDirectly(int slot, GpuBufferSlice vertexBuffer, CallbackInfo ci) {
        // A null slice goes to the original method, which is the only case where its body, and the
        // vertex bind wrapper below, runs.
        if (vertexBuffer == null) {
            return;
        }

        long buffer = ((VulkanGpuBuffer) (Object) vertexBuffer.buffer()).vkBuffer();
        long offset = vertexBuffer.offset();
        if (slot == 0) {
            // Example: binding handle H at offset 256 to slot 0 twice in a row cancels the second
            // call without issuing a bind.
            if (buffer == this.polydium$boundVertexBuffer && offset == this.polydium$boundVertexOffset) {
                ci.cancel();
                return;
            }

            this.polydium$boundVertexBuffer = buffer;
            this.polydium$boundVertexOffset = offset;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Allocates 16 bytes with 8-byte alignment, holding the handle at p and the offset at
            // p + 8, which are passed as one-element arrays for a single binding.
            long p = stack.nmalloc(8, 16);
            MemoryUtil.memPutLong(p, buffer);
            MemoryUtil.memPutLong(p + 8L, offset);
            VK10.nvkCmdBindVertexBuffers(this.commandBuffer, slot, 1, p, p + 8L);
        }

        ci.cancel();
    }

    @WrapWithCondition(
        method = "setVertexBuffer",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindVertexBuffers(Lorg/lwjgl/vulkan/VkCommandBuffer;ILjava/nio/LongBuffer;Ljava/nio/LongBuffer;)V")
    )
    private boolean polydium$bindChangedVertexBuffer(VkCommandBuffer commandBuffer, int firstBinding, LongBuffer buffers, LongBuffer offsets) {
        // Only slot 0 is cached, so binds at other slots always go through and leave the cache
        // untouched.
        if (firstBinding != 0) {
            return true;
        }

        if (buffers.remaining() != 1 || offsets.remaining() != 1) {
            // Clears the cached handle for a bind of several buffers, so the cache is not left
            // matching a stale buffer.
            this.polydium$boundVertexBuffer = 0L;
            return true;
        }

        // Absolute reads leave the buffers' positions unchanged for the native call that follows.
        long buffer = buffers.get(buffers.position());
        long offset = offsets.get(offsets.position());
        if (buffer == this.polydium$boundVertexBuffer && offset == this.polydium$boundVertexOffset) {
            return false;
        }

        this.polydium$boundVertexBuffer = buffer;
        this.polydium$boundVertexOffset = offset;
        return true;
    }

    @WrapWithCondition(
        method = "setIndexBuffer",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindIndexBuffer(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V")
    )
    private boolean polydium$bindChangedIndexBuffer(VkCommandBuffer commandBuffer, long buffer, long offset, int indexType) {
        // The fields start at zero, so the first bind of a nonzero handle on this instance is
        // always issued.
        if (buffer == this.polydium$boundIndexBuffer && offset == this.polydium$boundIndexOffset && indexType == this.polydium$boundIndexType) {
            return false;
        }

        this.polydium$boundIndexBuffer = buffer;
        this.polydium$boundIndexOffset = offset;
        this.polydium$boundIndexType = indexType;
        return true;
    }
}
