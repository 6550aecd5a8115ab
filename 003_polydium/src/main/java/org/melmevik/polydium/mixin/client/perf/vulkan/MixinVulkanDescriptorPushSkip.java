/*
 * Swaps the uniforms list that each VulkanRenderPass constructor builds for one taken from
 * VulkanPassPool, and hands it back through polydium$release. It also gates the descriptor push
 * inside every draw method. A draw pushes only when anyDescriptorDirty is set and, with a pipeline
 * bound, VulkanDynamicState.changesDescriptors reports a difference for the command buffer
 * address, pipeline layout and uniforms. An unchanged set clears the dirty flag, so later draws
 * skip the comparison entirely.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;
import it.unimi.dsi.fastutil.objects.ReferenceList;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.melmevik.polydium.client.perf.VulkanPassPool;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Pools the uniforms list of VulkanRenderPass and skips descriptor pushes
// when the descriptors to bind have not changed.
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanDescriptorPushSkip implements VulkanPassPool.Releasable {
    @Shadow
    @Final
    protected ReferenceList<Object> uniforms;
    @Shadow
    protected VulkanRenderPipeline pipeline;
    @Shadow
    @Final
    private VkCommandBuffer commandBuffer;
    @Shadow
    private boolean anyDescriptorDirty;

    @Unique
    private boolean polydium$released;

    // Reuses a pooled uniforms list when one is available.
    @WrapOperation(
        method = "<init>",
        at = @At(value = "NEW", target = "()Lit/unimi/dsi/fastutil/objects/ReferenceArrayList;")
    )
    private ReferenceArrayList<Object> polydium$pooledUniforms(Operation<ReferenceArrayList<Object>> original) {
        // A null poll means the pool had nothing to hand out, so the constructor's own new
        // ReferenceArrayList is created instead.
        ReferenceArrayList<Object> list = VulkanPassPool.pollList();
        return list != null ? list : original.call();
    }

    // Returns the uniforms list to the pool once, and only on the render thread.
    @Override
    public void polydium$release() {
        // A call off the render thread returns without setting the flag, so a later call on the
        // render thread can still release the list.
        if (this.polydium$released || !RenderSystem.isOnRenderThread()) {
            return;
        }
        this.polydium$released = true;

        // The pattern match narrows the type for offer and skips the offer when uniforms holds
        // some other ReferenceList implementation.
        if (this.uniforms instanceof ReferenceArrayList<Object> list) {
            VulkanPassPool.offer(list);
        }
    }

    // Only pushes descriptors when they differ from what is already bound.
    @WrapWithCondition(
        method = {
            "drawIndexed(IIIII)V",
            "multiDrawIndexed(Ljava/nio/IntBuffer;III)V",
            "drawIndexedIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V",
            "draw(IIII)V",
            "multiDraw(Ljava/nio/IntBuffer;III)V",
            "drawIndirect(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;I)V"
        },
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanRenderPass;pushDescriptors()V"
        )
    )
    private boolean polydium$pushChangedDescriptors(VulkanRenderPass pass) {
        // Returning false makes the wrapped pushDescriptors call be skipped; with nothing dirty
        // there is nothing new to bind.
        if (!this.anyDescriptorDirty) {
            return false;
        }

        VulkanRenderPipeline currentPipeline = this.pipeline;

        if (currentPipeline != null) {
            boolean changed = VulkanDynamicState.changesDescriptors(
                this.commandBuffer.address(),
                currentPipeline.pipelineLayout(),
                this.uniforms
            );

            // A changed result leaves the flag set, so the next draw compares again. An unchanged
            // result clears it, so following draws return false at the top without calling
            // VulkanDynamicState.
            if (!changed) {
                this.anyDescriptorDirty = false;
            }

            return changed;
        }

        // Without a pipeline the cached descriptor state is dropped and the push goes ahead.
        VulkanDynamicState.forgetDescriptors();
        return true;
    }
}
