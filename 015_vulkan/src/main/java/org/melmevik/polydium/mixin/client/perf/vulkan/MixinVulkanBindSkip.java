/*
 * Keeps per-render-pass copies of the last vertex buffer and offset bound on slot 0 and of the
 * last index buffer, offset and type. A Vulkan bind call whose arguments equal these copies is
 * dropped. Pipeline binds are decided by VulkanDynamicState.changesPipeline, keyed on the command
 * buffer address. The head of setVertexBuffer is replaced by a bind through a stack-allocated pair
 * of longs. The wrapped vertex bind in the original body is reached only when that head hook
 * returns without cancelling, which happens for a null slice.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips pipeline, vertex buffer and index buffer binds on the Vulkan render pass that would repeat the current binding.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanBindSkip {
    @Shadow @Final private VkCommandBuffer commandBuffer;

    @Unique private long polydium$boundPipeline;
    /**
     * Zero until the first slot-0 bind; together with the offset, it is compared by value against
     * each new slot-0 bind.
     */
    @Unique private long polydium$boundVertexBuffer;
    @Unique private long polydium$boundVertexOffset;
    @Unique private long polydium$boundIndexBuffer;
    @Unique private long polydium$boundIndexOffset;
    @Unique private int polydium$boundIndexType;

    @WrapWithCondition(method = "setPipeline", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindPipeline(Lorg/lwjgl/vulkan/VkCommandBuffer;IJ)V"))
    private boolean polydium$bindChangedPipeline(VkCommandBuffer commandBuffer, int bindPoint, long pipeline) {
        // The bind itself happens only when changesPipeline returns true.
        this.polydium$boundPipeline = pipeline;
        return VulkanDynamicState.changesPipeline(commandBuffer.address(), pipeline);
    }

    // binds through a stack allocation instead of LongBuffers, skipping a repeated bind on slot 0.
    @Inject(method = "setVertexBuffer", at = @At("HEAD"), cancellable = true)
    private void polydium$bindVertexBufferDirectly(int slot, GpuBufferSlice slice, CallbackInfo ci) {
        // A null slice leaves the original method to run unchanged.
        if (slice == null) return;
        long buffer = ((VulkanGpuBuffer) slice.buffer()).vkBuffer();
        long offset = slice.offset();
        // Other slots are bound every time and leave the tracked slot-0 state alone.
        if (slot == 0) {
            if (buffer == this.polydium$boundVertexBuffer && offset == this.polydium$boundVertexOffset) {
                ci.cancel();
                return;
            }
            this.polydium$boundVertexBuffer = buffer;
            this.polydium$boundVertexOffset = offset;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // 16 bytes aligned to 8, with the buffer handle at values and the offset at values +
            // 8, passed as one-element pBuffers and pOffsets arrays.
            long values = stack.nmalloc(8, 16);
            org.lwjgl.system.MemoryUtil.memPutLong(values, buffer);
            org.lwjgl.system.MemoryUtil.memPutLong(values + Long.BYTES, offset);
            org.lwjgl.vulkan.VK10.nvkCmdBindVertexBuffers(this.commandBuffer, slot, 1, values, values + Long.BYTES);
        }
        // Cancelling keeps the original method from binding the same buffer a second time.
        ci.cancel();
    }

    @WrapWithCondition(method = "setVertexBuffer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindVertexBuffers(Lorg/lwjgl/vulkan/VkCommandBuffer;ILjava/nio/LongBuffer;Ljava/nio/LongBuffer;)V"))
    private boolean polydium$bindChangedVertexBuffer(VkCommandBuffer commandBuffer, int slot, LongBuffer buffers, LongBuffer offsets) {
        // only slot 0 is tracked.
        if (slot != 0) return true;

        // Only a single buffer and offset can be compared; zeroing the handle makes the next
        // slot-0 comparison fail for any nonzero handle.
        if (buffers.remaining() != 1 || offsets.remaining() != 1) {
            // forget rather than guess
            this.polydium$boundVertexBuffer = 0;
            return true;
        }
        // Absolute gets read at the current position without moving it, so the bind call still
        // sees the same contents.
        long buffer = buffers.get(buffers.position());
        long offset = offsets.get(offsets.position());
        if (buffer == this.polydium$boundVertexBuffer && offset == this.polydium$boundVertexOffset) return false;
        this.polydium$boundVertexBuffer = buffer;
        this.polydium$boundVertexOffset = offset;
        return true;
    }

    @WrapWithCondition(method = "setIndexBuffer", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindIndexBuffer(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V"))
    private boolean polydium$bindChangedIndexBuffer(VkCommandBuffer commandBuffer, long buffer, long offset, int indexType) {
        // All three values must match, e.g. the same buffer and offset bound with a different
        // index type is still bound.
        if (buffer == this.polydium$boundIndexBuffer && offset == this.polydium$boundIndexOffset && indexType == this.polydium$boundIndexType) return false;
        this.polydium$boundIndexBuffer = buffer;
        this.polydium$boundIndexOffset = offset;
        this.polydium$boundIndexType = indexType;
        return true;
    }
}
