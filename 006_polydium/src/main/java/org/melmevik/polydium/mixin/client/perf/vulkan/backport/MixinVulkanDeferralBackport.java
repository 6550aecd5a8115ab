/*
 * Routes the Vulkan command encoder's clears, clear barriers, render pass creation and submission,
 * and buffer uploads through a per-encoder VulkanDeferral instead of recording them straight away.
 * The deferral calls back through the Host methods here to reach the encoder's private fields and
 * helpers. Clear entry points hand their work to the deferral and drop their barrier, while
 * commandBuffer() and endCommandBuffer() flush the deferral first. Texture transfers mark their
 * textures as touched before they run. createRenderPass may reuse a suspended pass, and
 * submitRenderPass may be skipped, so passes can span several createRenderPass calls. Buffer
 * writes, copies and timestamps are bracketed by begin and endDeferred calls.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.melmevik.polydium.client.perf.VulkanDeferral;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanGpuTextureView;
import org.melmevik.polydium.vulkan.VulkanRenderPass;
import org.melmevik.polydium.vulkan.checkpoints.CheckpointExtension;
import org.melmevik.polydium.vulkan.compat.RenderPassBackend;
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

/** Hands clears, barriers and render pass submission of the Vulkan command encoder to {@link VulkanDeferral}. */
@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanDeferralBackport implements VulkanDeferral.Host {
    /**
     * Shared target string so the four createRenderPass injectors below all bind to the same
     * overload.
     */
    @Unique
    private static final String CREATE_RENDER_PASS = "createRenderPass(Lorg/melmevik/polydium/vulkan/compat/RenderPassDescriptor;)Lorg/melmevik/polydium/vulkan/compat/RenderPassBackend;";

    /**
     * These shadowed fields are exposed to the deferral only through the Host accessors further
     * down.
     */
    @Shadow private VkCommandBuffer currentCommandBuffer;
    @Shadow private VulkanRenderPass currentRenderPass;
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private CheckpointExtension.CheckpointStorage checkpointStorage;

    @Shadow public abstract void clearDepthTextureUnsynced(MemoryStack stack, GpuTexture depthTexture, double clearDepth);

    /**
     * Reached by polydium$clearColorUnsynced, so the deferral can record a color clear at the
     * moment it chooses.
     */
    @Shadow private void clearColorTextureUnsynced(MemoryStack stack, GpuTexture colorTexture, Vector4fc clearColor) { throw new AssertionError(); }

    @Shadow private void memoryBarrier(MemoryStack stack) { throw new AssertionError(); }

    @Shadow public abstract VkCommandBuffer commandBuffer();

    /**
     * One deferral per encoder, holding this encoder as its Host, so every callback works on this
     * encoder's own state.
     */
    @Unique private final VulkanDeferral polydium$deferral = new VulkanDeferral(this);

    @Override
    public VkCommandBuffer polydium$commandBuffer() {
        // This goes through commandBuffer(), whose HEAD injection runs flushBeforeCommand, so this
        // accessor may flush pending work first. polydium$currentCommandBuffer reads the field
        // without flushing.
        return this.commandBuffer();
    }

    @Override
    public void polydium$general(GpuTexture texture) {
        this.polydium$deferral.toGeneral(texture, false);
    }

    @Shadow private void beginLegacyRenderPass(MemoryStack stack, RenderPassDescriptor descriptor, VulkanGpuTextureView[] colorTextures, RenderPassDescriptor.Attachment<OptionalDouble> depthAttachment, VkRect2D renderArea, int renderWidth, int renderHeight) { throw new AssertionError(); }

    @Override
    public VkCommandBuffer polydium$currentCommandBuffer() {
        // Raw field read with no flush, unlike polydium$commandBuffer.
        return this.currentCommandBuffer;
    }

    @Override
    public VulkanRenderPass polydium$currentRenderPass() {
        return this.currentRenderPass;
    }

    @Override
    public void polydium$setCurrentRenderPass(VulkanRenderPass pass) {
        // Lets the deferral install or clear the active pass, for example when it continues a
        // suspended one.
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

    @Override
    public void polydium$clearColorUnsynced(MemoryStack stack, GpuTexture colorTexture, Vector4fc clearColor) {
        this.clearColorTextureUnsynced(stack, colorTexture, clearColor);
    }

    @Override
    public void polydium$clearDepthUnsynced(MemoryStack stack, GpuTexture depthTexture, double clearDepth) {
        this.clearDepthTextureUnsynced(stack, depthTexture, clearDepth);
    }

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
        return this.device.dynamicRendering();
    }

    @Override
    public void polydium$beginLegacyRenderPass(MemoryStack stack, RenderPassDescriptor descriptor, VkRect2D renderArea) {
        // The array has one slot per color attachment and keeps null slots, so array index i still
        // matches attachment i when passed to beginLegacyRenderPass.
        VulkanGpuTextureView[] colorTextures = new VulkanGpuTextureView[descriptor.colorAttachments().size()];
        for (int index = 0; index < colorTextures.length; index++) {
            RenderPassDescriptor.Attachment<?> color = descriptor.colorAttachments().get(index);
            colorTextures[index] = color != null ? (VulkanGpuTextureView) color.textureView() : null;
        }

        // The render size comes from the deferral's helpers for the descriptor, and the depth
        // attachment is passed through unchanged.
        this.beginLegacyRenderPass(stack, descriptor, colorTextures, descriptor.depthAttachment(), renderArea, VulkanDeferral.outputWidth(descriptor), VulkanDeferral.outputHeight(descriptor));
    }

    @Inject(method = "commandBuffer", at = @At("HEAD"))
    private void polydium$flushBeforeCommand(CallbackInfoReturnable<VkCommandBuffer> cir) {
        // Runs before any caller receives the command buffer, so deferred work is recorded ahead
        // of whatever the caller records next.
        this.polydium$deferral.flushBeforeCommand();
    }

    @Inject(method = "endCommandBuffer", at = @At("HEAD"))
    private void polydium$flushBeforeEnd(CallbackInfo ci) {
        // Flushing before the buffer is ended keeps deferred work from being left out of it.
        this.polydium$deferral.flushBeforeEnd();
    }

    @WrapOperation(method = "clearDepthTexture", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;clearDepthTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/blaze3d/textures/GpuTexture;D)V"))
    private void polydium$deferDepthClear(VulkanCommandEncoder encoder, MemoryStack stack, GpuTexture depthTexture, double clearDepth, Operation<Void> original) {
        // The original clear is never invoked here, and the deferral alone decides when the depth
        // clear is recorded.
        this.polydium$deferral.deferDepthClear(depthTexture, clearDepth);
    }

    /**
     * Covers the color clear in both clearColorTexture and clearColorAndDepthTextures, and both go
     * to the same deferColorClear.
     */
    @WrapOperation(method = {"clearColorTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;)V", "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V"}, at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;clearColorTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;)V"))
    private void polydium$deferColorClear(VulkanCommandEncoder encoder, MemoryStack stack, GpuTexture colorTexture, Vector4fc clearColor, Operation<Void> original) {
        this.polydium$deferral.deferColorClear(colorTexture, clearColor);
    }

    @WrapOperation(method = "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;clearDepthTextureUnsynced(Lorg/lwjgl/system/MemoryStack;Lcom/mojang/blaze3d/textures/GpuTexture;D)V"))
    private void polydium$deferPairedDepthClear(VulkanCommandEncoder encoder, MemoryStack stack, GpuTexture depthTexture, double clearDepth, Operation<Void> original) {
        // The depth half of clearColorAndDepthTextures goes to deferPairedDepthClear, so the
        // deferral can tell it apart from a standalone depth clear.
        this.polydium$deferral.deferPairedDepthClear(depthTexture, clearDepth);
    }

    // deferred clears skip their own barrier
    @WrapWithCondition(method = {"clearColorTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;)V", "clearDepthTexture", "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V"}, at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V"))
    private boolean polydium$deferClearBarrier(VulkanCommandEncoder encoder, MemoryStack stack) {
        return false;
    }

    /**
     * Each of these transfers marks the texture as touched before moving it to general. The false
     * flag is what separates these calls from the clear path.
     */
    @Inject(method = {"writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Ljava/nio/ByteBuffer;IIIIII)V", "copyBufferToTexture", "copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;JLjava/lang/Runnable;I)V"}, at = @At("HEAD"))
    private void polydium$flushClearOfTexture(CallbackInfo ci, @Local(argsOnly = true) GpuTexture texture) {
        this.polydium$deferral.touched(texture);
        this.polydium$deferral.toGeneral(texture, false);
    }

    @Inject(method = "copyTextureToTexture", at = @At("HEAD"))
    private void polydium$flushClearsOfCopy(CallbackInfo ci, @Local(argsOnly = true, ordinal = 0) GpuTexture source, @Local(argsOnly = true, ordinal = 1) GpuTexture destination) {
        this.polydium$deferral.touched(source);
        this.polydium$deferral.touched(destination);
        this.polydium$deferral.toGeneral(source, false);
        this.polydium$deferral.toGeneral(destination, false);
    }

    @Inject(method = {"clearColorTextureUnsynced", "clearDepthTextureUnsynced"}, at = @At("HEAD"))
    private void polydium$generalForClear(CallbackInfo ci, @Local(argsOnly = true) GpuTexture texture) {
        // This also runs when the deferral itself replays a clear through the Host. The flag is
        // true only for single-layer textures, so a 6-layer texture passes false.
        this.polydium$deferral.toGeneral(texture, texture.getDepthOrLayers() == 1);
    }

    @ModifyVariable(method = CREATE_RENDER_PASS, at = @At("HEAD"), argsOnly = true)
    private RenderPassDescriptor polydium$clearOnLoad(RenderPassDescriptor descriptor) {
        // Whatever descriptor the deferral returns replaces the argument for the rest of the
        // createRenderPass body.
        return this.polydium$deferral.clearOnLoad(descriptor);
    }

    @WrapMethod(method = CREATE_RENDER_PASS)
    private RenderPassBackend polydium$continueSuspendedPass(RenderPassDescriptor descriptor, Operation<RenderPassBackend> original) {
        // When the deferral returns an existing pass, the original body is never run, so
        // clearOnLoad, beginRendering and rememberDescriptor are all skipped for that call.
        VulkanRenderPass pass = this.polydium$deferral.continueSuspendedPass(descriptor);
        return pass != null ? pass : original.call(descriptor);
    }

    @WrapOperation(method = CREATE_RENDER_PASS, at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdBeginRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkRenderingInfo;)V"))
    private void polydium$attachmentLayouts(VkCommandBuffer commandBuffer, VkRenderingInfo renderingInfo, Operation<Void> original, @Local(argsOnly = true) RenderPassDescriptor descriptor) {
        // The deferral sees the rendering info and descriptor only on the dynamic rendering path.
        // The original vkCmdBeginRenderingKHR call always follows.
        if (this.polydium$dynamicRendering()) this.polydium$deferral.beginRendering(commandBuffer, renderingInfo, descriptor);
        original.call(commandBuffer, renderingInfo);
    }

    @Inject(method = CREATE_RENDER_PASS, at = @At("RETURN"))
    private void polydium$rememberDescriptor(RenderPassDescriptor descriptor, CallbackInfoReturnable<RenderPassBackend> cir) {
        // Runs only when the original body completes, so a reused suspended pass is not remembered
        // again.
        this.polydium$deferral.rememberDescriptor(descriptor);
    }

    @Inject(method = "submit", at = @At("RETURN"))
    private void polydium$reportPassStats(CallbackInfo ci) {
        // Called after the encoder's submit has finished.
        this.polydium$deferral.submitted();
    }

    @WrapMethod(method = "submitRenderPass")
    private void polydium$suspendPass(Operation<Void> original) {
        // When suspendPass returns true, the encoder's own submitRenderPass does not run at all;
        // otherwise it runs unchanged.
        if (!this.polydium$deferral.suspendPass()) original.call();
    }

    @Inject(method = "writeToBuffer", at = @At("HEAD"))
    private void polydium$beginUpload(GpuBufferSlice destination, ByteBuffer data, CallbackInfo ci) {
        // Each begin call at HEAD is paired with endDeferred at RETURN. If the method throws,
        // RETURN is not reached and endDeferred is not called.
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
        this.polydium$deferral.endDeferred();
    }

    // the buffer write/copy barrier is handed to the deferral instead of being recorded here
    @WrapOperation(method = {"writeToBuffer", "copyToBuffer"}, at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V"))
    private void polydium$deferUploadBarrier(VulkanCommandEncoder encoder, MemoryStack stack, Operation<Void> original) {
        // The original memoryBarrier is not invoked, so nothing is recorded here for the upload.
        this.polydium$deferral.deferUploadBarrier();
    }
}
