/*
 * Hooks the Vulkan command encoder so that texture clears, the barriers after them, buffer-upload
 * barriers and render-pass submission are handed to a per-encoder VulkanDeferral instead of being
 * recorded on the spot. The mixin implements VulkanDeferral.Host, which gives the deferral the
 * encoder's shadowed command buffer, current render pass, device, checkpoint storage and unsynced
 * clear and barrier methods, so the deferral can record the work later. Hooks at the head of
 * commandBuffer and endCommandBuffer let the deferral flush before any further command and before
 * the buffer ends. Texture transfers report the textures they touch before they run.
 * createRenderPass may be answered by resuming a suspended pass, and submitRenderPass is skipped
 * whenever the deferral suspends the pass.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.checkpoints.CheckpointExtension;

import java.nio.ByteBuffer;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.melmevik.polydium.client.perf.VulkanDeferral;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanDeferral implements VulkanDeferral.Host {

    @Shadow
    private VkCommandBuffer currentCommandBuffer;

    @Shadow
    private VulkanRenderPass currentRenderPass;

    @Shadow
    @Final
    private VulkanDevice device;

    @Shadow
    @Final
    private CheckpointExtension.CheckpointStorage checkpointStorage;

    @Shadow
    public abstract void clearDepthTextureUnsynced(MemoryStack stack, GpuTexture depthTexture, double clearDepth);

    /**
     * Mixin binds this to the target's own method, so the AssertionError body is never used once
     * the mixin is applied.
     */
    @Shadow
    private void clearColorTextureUnsynced(MemoryStack stack, GpuTexture colorTexture, Vector4fc clearColor) {
        throw new AssertionError();
    }

    @Shadow
    private void memoryBarrier(MemoryStack stack) {
        throw new AssertionError();
    }

    @Shadow
    private VkCommandBuffer commandBuffer() {
        throw new AssertionError();
    }

    /**
     * Every hook below goes through this one instance, so work queued by one hook is seen by the
     * flush hooks in the others.
     */
    @Unique
    private final VulkanDeferral polydium$deferral = new VulkanDeferral(this);

    /**
     * Calls the shadowed commandBuffer, so the flush injected at its head also runs on this path.
     */
    @Override
    public VkCommandBuffer polydium$commandBuffer() {
        return this.commandBuffer();
    }

    @Override
    public void polydium$general(GpuTexture texture) {
        this.polydium$deferral.toGeneral(texture, false);
    }

    /**
     * Returns the raw field without that flush, unlike polydium$commandBuffer.
     */
    @Override
    public VkCommandBuffer polydium$currentCommandBuffer() {
        return this.currentCommandBuffer;
    }

    @Override
    public VulkanRenderPass polydium$currentRenderPass() {
        return this.currentRenderPass;
    }

    @Override
    public void polydium$setCurrentRenderPass(VulkanRenderPass pass) {
        this.currentRenderPass = pass;
    }

    @Override
    public VulkanDevice polydium$device() {
        return this.device;
    }

    @Override
    public CheckpointExtension.CheckpointStorage polydium$checkpointStorage() {
        return this.checkpointStorage;
    }

    /**
     * Reaches the real unsynced clear, so polydium$generalForClear at its head still runs. The
     * WrapOperation hooks do not, because they only wrap call sites inside the public clear
     * methods.
     */
    @Override
    public void polydium$clearColorUnsynced(MemoryStack stack, GpuTexture colorTexture, Vector4fc clearColor) {
        this.clearColorTextureUnsynced(stack, colorTexture, clearColor);
    }

    @Override
    public void polydium$clearDepthUnsynced(MemoryStack stack, GpuTexture depthTexture, double clearDepth) {
        this.clearDepthTextureUnsynced(stack, depthTexture, clearDepth);
    }

    /**
     * Reaches the real barrier method. The hooks below only cancel or replace barrier call sites
     * inside the clear and buffer methods, not the method itself.
     */
    @Override
    public void polydium$memoryBarrier(MemoryStack stack) {
        this.memoryBarrier(stack);
    }

    @Override
    public void polydium$sampled(GpuTextureView view) {
        this.polydium$deferral.sampled(view);
    }

    @Override
    public boolean polydium$dynamicRendering() {
        // The cast holds because MixinVulkanLegacyDevice makes VulkanDevice implement
        // VulkanLegacyRendering.Device.
        return ((VulkanLegacyRendering.Device) this.device).polydium$dynamicRendering();
    }

    @Override
    public void polydium$beginLegacyRenderPass(MemoryStack stack, RenderPassDescriptor descriptor, VkRect2D renderArea) {
        // The double cast lets the mixin pass itself as the encoder it is merged into. It reads
        // the currentCommandBuffer field directly, so no flush runs here.
        VulkanLegacyRendering.beginRenderPass(this.device, (VulkanCommandEncoder) (Object) this, this.currentCommandBuffer, descriptor, renderArea);
    }

    /**
     * Runs before the encoder fetches its command buffer for any new command, which gives the
     * deferral a chance to emit postponed work ahead of that command.
     */
    @Inject(method = "commandBuffer", at = @At("HEAD"))
    private void polydium$flushBeforeCommand(CallbackInfoReturnable<VkCommandBuffer> cir) {
        this.polydium$deferral.flushBeforeCommand();
    }

    /**
     * Last chance for the deferral to emit postponed work before the command buffer is closed.
     */
    @Inject(method = "endCommandBuffer", at = @At("HEAD"))
    private void polydium$flushBeforeEnd(CallbackInfo ci) {
        this.polydium$deferral.flushBeforeEnd();
    }

    /**
     * original is never called, so clearDepthTexture records no depth clear. The texture and depth
     * value go to the deferral, and the stack is dropped.
     */
    @WrapOperation(method = "clearDepthTexture", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;clearDepthTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/renderpearl/api/textures/GpuTexture;D)V"))
    private void polydium$deferDepthClear(
        VulkanCommandEncoder encoder,
        MemoryStack stack,
        GpuTexture depthTexture,
        double clearDepth,
        Operation<Void> original
    ) {
        this.polydium$deferral.deferDepthClear(depthTexture, clearDepth);
    }

    /**
     * Same for color clears, whether standalone or the color half of clearColorAndDepthTextures.
     */
    @WrapOperation(
        method = {
            "clearColorTexture",
            "clearColorAndDepthTextures(Lcom/mojang/renderpearl/api/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/renderpearl/api/textures/GpuTexture;D)V"
        },
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;clearColorTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/renderpearl/api/textures/GpuTexture;Lorg/joml/Vector4fc;)V")
    )
    private void polydium$deferColorClear(
        VulkanCommandEncoder encoder,
        MemoryStack stack,
        GpuTexture colorTexture,
        Vector4fc clearColor,
        Operation<Void> original
    ) {
        this.polydium$deferral.deferColorClear(colorTexture, clearColor);
    }

    /**
     * The depth half of the combined clear uses a separate entry point, deferPairedDepthClear, so
     * the deferral receives it apart from standalone depth clears.
     */
    @WrapOperation(
        method = "clearColorAndDepthTextures(Lcom/mojang/renderpearl/api/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/renderpearl/api/textures/GpuTexture;D)V",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;clearDepthTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/renderpearl/api/textures/GpuTexture;D)V")
    )
    private void polydium$deferPairedDepthClear(
        VulkanCommandEncoder encoder,
        MemoryStack stack,
        GpuTexture depthTexture,
        double clearDepth,
        Operation<Void> original
    ) {
        this.polydium$deferral.deferPairedDepthClear(depthTexture, clearDepth);
    }

    /**
     * Returning false skips every barrier call in these clear methods. The clears there are no
     * longer recorded in place, so their barriers are not issued there either.
     */
    @WrapWithCondition(
        method = {
            "clearColorTexture",
            "clearDepthTexture",
            "clearColorAndDepthTextures(Lcom/mojang/renderpearl/api/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/renderpearl/api/textures/GpuTexture;D)V"
        },
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V")
    )
    private boolean polydium$deferClearBarrier(VulkanCommandEncoder encoder, MemoryStack stack) {
        return false;
    }

    /**
     * touched runs before toGeneral, so the deferral learns of the texture before its layout is
     * changed and before the transfer uses it.
     */
    @Inject(method = {"writeToTexture", "copyBufferToTexture", "copyTextureToBuffer"}, at = @At("HEAD"))
    private void polydium$flushClearOfTexture(CallbackInfo ci, @Local(argsOnly = true) GpuTexture texture) {
        this.polydium$deferral.touched(texture);
        this.polydium$deferral.toGeneral(texture, false);
    }

    /**
     * ordinal 0 and 1 select the first and second GpuTexture arguments. Both textures are reported
     * before either one is moved to general.
     */
    @Inject(method = "copyTextureToTexture", at = @At("HEAD"))
    private void polydium$flushClearsOfCopy(
        CallbackInfo ci,
        @Local(argsOnly = true, ordinal = 0) GpuTexture source,
        @Local(argsOnly = true, ordinal = 1) GpuTexture destination
    ) {
        this.polydium$deferral.touched(source);
        this.polydium$deferral.touched(destination);
        this.polydium$deferral.toGeneral(source, false);
        this.polydium$deferral.toGeneral(destination, false);
    }

    @Inject(method = {"clearColorTextureUnsynced", "clearDepthTextureUnsynced"}, at = @At("HEAD"))
    private void polydium$generalForClear(CallbackInfo ci, @Local(argsOnly = true) GpuTexture texture) {
        // The flag is true only for single-layer textures. For example, getDepthOrLayers() of 1
        // gives true, and 4 gives false.
        this.polydium$deferral.toGeneral(texture, texture.getDepthOrLayers() == 1);
    }

    /**
     * Replaces the descriptor argument at the start of createRenderPass's body, so the body and
     * the hooks there that read the argument use clearOnLoad's result.
     */
    @ModifyVariable(method = "createRenderPass", at = @At("HEAD"), argsOnly = true)
    private RenderPassDescriptor polydium$clearOnLoad(RenderPassDescriptor descriptor) {
        return this.polydium$deferral.clearOnLoad(descriptor);
    }

    /**
     * A non-null pass is returned as is, and the original body never runs, so clearOnLoad,
     * beginRendering and rememberDescriptor are all skipped for it. A null result falls through to
     * the normal path.
     */
    @WrapMethod(method = "createRenderPass")
    private RenderPassBackend polydium$continueSuspendedPass(RenderPassDescriptor descriptor, Operation<RenderPassBackend> original) {
        VulkanRenderPass pass = this.polydium$deferral.continueSuspendedPass(descriptor);
        return pass != null ? pass : original.call(descriptor);
    }

    @WrapOperation(method = "createRenderPass", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdBeginRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkRenderingInfo;)V"))
    private void polydium$attachmentLayouts(
        VkCommandBuffer commandBuffer,
        VkRenderingInfo renderingInfo,
        Operation<Void> original,
        @Local(argsOnly = true) RenderPassDescriptor descriptor
    ) {
        // The deferral only sees the rendering info on the dynamic-rendering path. The real
        // vkCmdBeginRenderingKHR call is made in every case, always after beginRendering.
        if (this.polydium$dynamicRendering()) {
            this.polydium$deferral.beginRendering(commandBuffer, renderingInfo, descriptor);
        }
        original.call(commandBuffer, renderingInfo);
    }

    /**
     * Fires only when the original body returns, so a resumed pass is never remembered again.
     */
    @Inject(method = "createRenderPass", at = @At("RETURN"))
    private void polydium$rememberDescriptor(RenderPassDescriptor descriptor, CallbackInfoReturnable<RenderPassBackend> cir) {
        this.polydium$deferral.rememberDescriptor(descriptor);
    }

    @Inject(method = "submit", at = @At("RETURN"))
    private void polydium$reportPassStats(CallbackInfo ci) {
        this.polydium$deferral.submitted();
    }

    /**
     * A true result from suspendPass skips the real submit, which leaves the pass for
     * continueSuspendedPass to return on a later createRenderPass. A false result submits
     * normally.
     */
    @WrapMethod(method = "submitRenderPass")
    private void polydium$suspendPass(Operation<Void> original) {
        if (!this.polydium$deferral.suspendPass()) {
            original.call();
        }
    }

    @Inject(method = "writeToBuffer", at = @At("HEAD"))
    private void polydium$beginUpload(GpuBufferSlice destination, ByteBuffer data, CallbackInfo ci) {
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

    /**
     * Closes the begin call made at the head of each of these three methods. It does not fire if
     * the method throws.
     */
    @Inject(method = {"writeTimestamp", "writeToBuffer", "copyToBuffer"}, at = @At("RETURN"))
    private void polydium$endDeferred(CallbackInfo ci) {
        this.polydium$deferral.endDeferred();
    }

    @WrapOperation(
        method = {"writeToBuffer", "copyToBuffer"},
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V")
    )
    private void polydium$deferUploadBarrier(VulkanCommandEncoder encoder, MemoryStack stack, Operation<Void> original) {
        // Replaces the barrier inside buffer writes and copies. The original barrier is never
        // called here.
        this.polydium$deferral.deferUploadBarrier();
    }
}
