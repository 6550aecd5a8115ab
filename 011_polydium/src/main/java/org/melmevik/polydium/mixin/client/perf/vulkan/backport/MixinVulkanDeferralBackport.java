/*
 * Routes VulkanCommandEncoder's clears, their barriers and the barriers inside buffer writes and
 * copies into a per-encoder VulkanDeferral, which reaches back into the encoder through the Host
 * methods. Pending work is flushed at the head of commandBuffer and endCommandBuffer.
 * createRenderPass may be answered by continuing a suspended pass, and submitRenderPass is skipped
 * when the deferral suspends the pass instead.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPassBackend;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDeferral;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanRenderPass;
import org.melmevik.polydium.vulkan.checkpoints.CheckpointExtension;
import org.melmevik.polydium.vulkan.compat.RenderPassDescriptor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Wires VulkanDeferral into VulkanCommandEncoder: clears, clear barriers and
// upload barriers are handed to the deferral instead of being recorded
// directly, and render passes can be suspended and continued.
@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanDeferralBackport implements VulkanDeferral.Host {

    /**
     * Shared by the three createRenderPass injectors so they all bind the overload taking a
     * RenderPassDescriptor.
     */
    @Unique private static final String CREATE_RENDER_PASS =
        "createRenderPass(Lorg/melmevik/polydium/vulkan/compat/RenderPassDescriptor;)Lcom/mojang/blaze3d/systems/RenderPassBackend;";

    @Shadow private VkCommandBuffer currentCommandBuffer;
    @Shadow private VulkanRenderPass currentRenderPass;
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private CheckpointExtension.CheckpointStorage checkpointStorage;

    @Shadow public abstract void clearDepthTextureUnsynced(MemoryStack stack, GpuTexture gpuTexture, double clearDepth);
    @Shadow private void clearColorTextureUnsynced(MemoryStack stack, GpuTexture gpuTexture, Vector4fc clearColor) { throw new AssertionError(); }
    @Shadow private void memoryBarrier(MemoryStack stack) { throw new AssertionError(); }

    /**
     * One deferral per encoder, built with this encoder as its Host; every hook below forwards to
     * it.
     */
    @Unique private final VulkanDeferral polydium$deferral = new VulkanDeferral(this);

    /**
     * Host callbacks let the deferral read the command buffer, read and replace the current pass,
     * and call the encoder's private unsynced clears and barrier.
     */
    @Override public VkCommandBuffer polydium$currentCommandBuffer() { return this.currentCommandBuffer; }
    @Override public VulkanRenderPass polydium$currentRenderPass() { return this.currentRenderPass; }
    @Override public void polydium$setCurrentRenderPass(VulkanRenderPass pass) { this.currentRenderPass = pass; }
    @Override public VulkanDevice polydium$device() { return this.device; }
    @Override public CheckpointExtension.CheckpointStorage polydium$checkpointStorage() { return this.checkpointStorage; }
    @Override public void polydium$clearColorUnsynced(MemoryStack stack, GpuTexture gpuTexture, Vector4fc clearColor) { this.clearColorTextureUnsynced(stack, gpuTexture, clearColor); }
    @Override public void polydium$clearDepthUnsynced(MemoryStack stack, GpuTexture gpuTexture, double clearDepth) { this.clearDepthTextureUnsynced(stack, gpuTexture, clearDepth); }
    @Override public void polydium$memoryBarrier(MemoryStack stack) { this.memoryBarrier(stack); }

    /**
     * Runs before commandBuffer hands out the buffer, so deferred work is recorded ahead of
     * whatever the caller records next.
     */
    @Inject(method = "commandBuffer", at = @At("HEAD"))
    private void polydium$flushBeforeCommand(CallbackInfoReturnable<VkCommandBuffer> cir) {
        this.polydium$deferral.flushBeforeCommand();
    }

    @Inject(method = "endCommandBuffer", at = @At("HEAD"))
    private void polydium$flushBeforeEnd(CallbackInfo ci) {
        // Flushing here means nothing deferred is left behind when the command buffer is closed.
        this.polydium$deferral.flushBeforeEnd();
    }

    @WrapOperation(
        method = "clearDepthTexture",
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;clearDepthTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/blaze3d/textures/GpuTexture;D)V")
    )
    private void polydium$deferDepthClear(VulkanCommandEncoder instance, MemoryStack stack, GpuTexture gpuTexture, double v, Operation<Void> original) {
        // original is never called, so the clear is not recorded here; the stack is dropped and
        // the deferral supplies its own when it calls polydium$clearDepthUnsynced.
        this.polydium$deferral.deferDepthClear(gpuTexture, v);
    }

    @WrapOperation(
        method = "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V",
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;clearColorTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;)V")
    )
    private void polydium$deferColorClear(VulkanCommandEncoder instance, MemoryStack stack, GpuTexture gpuTexture, Vector4fc vector4fc, Operation<Void> original) {
        // Only the texture and colour are kept, for a later polydium$clearColorUnsynced.
        this.polydium$deferral.deferColorClear(gpuTexture, vector4fc);
    }

    @WrapOperation(
        method = "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V",
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;clearDepthTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/blaze3d/textures/GpuTexture;D)V")
    )
    private void polydium$deferPairedDepthClear(VulkanCommandEncoder instance, MemoryStack stack, GpuTexture gpuTexture, double v, Operation<Void> original) {
        // The depth half of a combined clear has its own entry point, so the deferral can tell it
        // from a standalone depth clear.
        this.polydium$deferral.deferPairedDepthClear(gpuTexture, v);
    }

    // The barrier after a clear is left to the deferral.
    @WrapWithCondition(
        method = {
            "clearDepthTexture",
            "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V"
        },
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V")
    )
    private boolean polydium$deferClearBarrier(VulkanCommandEncoder instance, MemoryStack stack) {
        // False skips every memoryBarrier call in both clear methods, not just the last one.
        return false;
    }

    @ModifyVariable(method = CREATE_RENDER_PASS, at = @At("HEAD"), argsOnly = true)
    private RenderPassDescriptor polydium$clearOnLoad(RenderPassDescriptor descriptor) {
        // Replaces the descriptor argument at the head, so the rest of the method, including the
        // RETURN hook, sees what clearOnLoad returns.
        return this.polydium$deferral.clearOnLoad(descriptor);
    }

    @WrapMethod(method = CREATE_RENDER_PASS)
    private RenderPassBackend polydium$continueSuspendedPass(RenderPassDescriptor descriptor, Operation<RenderPassBackend> original) {
        // Non-null means a suspended pass was taken back up; the wrapped body, and with it the
        // clearOnLoad and rememberDescriptor hooks, then does not run.
        VulkanRenderPass resumed = this.polydium$deferral.continueSuspendedPass(descriptor);
        return resumed != null ? resumed : original.call(descriptor);
    }

    @Inject(method = CREATE_RENDER_PASS, at = @At("RETURN"))
    private void polydium$rememberDescriptor(RenderPassDescriptor descriptor, CallbackInfoReturnable<RenderPassBackend> cir) {
        // Only reached when a new pass is built, with the descriptor as left by clearOnLoad.
        this.polydium$deferral.rememberDescriptor(descriptor);
    }

    @Inject(method = "submit", at = @At("RETURN"))
    private void polydium$reportPassStats(CallbackInfo ci) {
        // Runs only after submit returns normally.
        this.polydium$deferral.submitted();
    }

    @WrapMethod(method = "submitRenderPass")
    private void polydium$suspendPass(Operation<Void> original) {
        // True means the deferral kept the pass open, so the encoder's own submit is skipped and a
        // later createRenderPass can continue it.
        if (!this.polydium$deferral.suspendPass()) original.call();
    }

    @Inject(method = "writeToBuffer", at = @At("HEAD"))
    private void polydium$beginUpload(GpuBufferSlice destination, ByteBuffer data, CallbackInfo ci) {
        // Begin hooks at HEAD pair with polydium$endDeferred at RETURN; an exception in between
        // leaves the end call unmade.
        this.polydium$deferral.beginUpload(destination, data);
    }

    @Inject(method = "copyToBuffer", at = @At("HEAD"))
    private void polydium$beginCopy(GpuBufferSlice source, GpuBufferSlice target, CallbackInfo ci) {
        this.polydium$deferral.beginCopy(source, target);
    }

    @Inject(method = "writeTimestamp", at = @At("HEAD"))
    private void polydium$beginTimestamp(CallbackInfo ci) {
        this.polydium$deferral.beginTimestamp();
    }

    @Inject(method = {"writeTimestamp", "writeToBuffer", "copyToBuffer"}, at = @At("RETURN"))
    private void polydium$endDeferred(CallbackInfo ci) {
        // Takes no arguments, so it can only act on what the matching begin call handed over.
        this.polydium$deferral.endDeferred();
    }

    @WrapOperation(
        method = {"writeToBuffer", "copyToBuffer"},
        at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V")
    )
    private void polydium$deferUploadBarrier(VulkanCommandEncoder instance, MemoryStack stack, Operation<Void> original) {
        // Unlike the clear barriers, which are simply skipped, this barrier is reported to the
        // deferral instead of being recorded in place.
        this.polydium$deferral.deferUploadBarrier();
    }

}
