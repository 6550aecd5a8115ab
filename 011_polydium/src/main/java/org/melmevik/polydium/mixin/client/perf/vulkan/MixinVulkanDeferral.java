/*
 * Holds back work that VulkanCommandEncoder would otherwise record at once: texture clears, upload
 * barriers and the end of render passes are recorded only when later work needs them. A clear is
 * stored, then either folded into the next render pass as a load clear value or recorded as a
 * plain clear followed by a barrier. writeToBuffer and copyToBuffer skip their barrier and log
 * their byte ranges; one barrier is recorded when a later transfer overlaps a logged range or a
 * flush runs. A submitted pass stays open, and the next compatible createRenderPass continues it.
 * The commandBuffer and endCommandBuffer hooks drain this state.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassBackend;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDebug;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.checkpoints.CheckpointExtension;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRDynamicRendering;
import org.lwjgl.vulkan.VkCommandBuffer;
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
public abstract class MixinVulkanDeferral {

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

    // Flattened (buffer, start, end) triples of writes still waiting for a barrier.
    @Unique
    private final LongArrayList polydium$pendingRanges = new LongArrayList();

    /**
     * Count of writeTimestamp, writeToBuffer and copyToBuffer calls in progress. While it is above
     * zero, the commandBuffer hook leaves pending clears and the barrier in place.
     */
    @Unique
    private int polydium$deferDepth;

    /**
     * Pending clears: at most one color texture and one depth texture, each null when none is
     * pending. clearColor and clearDepth are read only while their texture is set.
     */
    @Unique
    private GpuTexture polydium$clearColorTexture;

    @Unique
    private Vector4fc polydium$clearColor;

    @Unique
    private GpuTexture polydium$clearDepthTexture;

    @Unique
    private double polydium$clearDepth;

    /**
     * Set when a transfer skipped its barrier; only polydium$flushBarrier clears it.
     */
    @Unique
    private boolean polydium$barrierPending;

    /**
     * Ranges of the transfer now running, handed to polydium$deferUploadBarrier. A read buffer of
     * 0 means there is no source range to log.
     */
    @Unique
    private long polydium$uploadBuffer;

    @Unique
    private long polydium$uploadStart;

    @Unique
    private long polydium$uploadEnd;

    @Unique
    private long polydium$readBuffer;

    @Unique
    private long polydium$readStart;

    @Unique
    private long polydium$readEnd;

    /**
     * Pass whose submit was held back; its rendering scope is still open in the command buffer. At
     * most one exists at a time.
     */
    @Unique
    private VulkanRenderPass polydium$suspendedPass;

    @Unique
    private RenderPassDescriptor polydium$suspendedDescriptor;

    /**
     * Descriptor of the open pass, kept so a suspended pass can later be compared with a new
     * descriptor.
     */
    @Unique
    private RenderPassDescriptor polydium$openDescriptor;

    @Shadow
    public abstract void clearDepthTextureUnsynced(MemoryStack stack, GpuTexture depthTexture, double clearDepth);

    /**
     * Mixin maps shadow methods to the target's own method, so these AssertionError bodies never
     * run.
     */
    @Shadow
    private void clearColorTextureUnsynced(final MemoryStack stack, final GpuTexture colorTexture, final Vector4fc clearColor) {
        throw new AssertionError();
    }

    @Shadow
    private void memoryBarrier(final MemoryStack stack) {
        throw new AssertionError();
    }

    @Inject(method = "commandBuffer", at = @At("HEAD"))
    private void polydium$flushBeforeCommand(final CallbackInfoReturnable<VkCommandBuffer> cir) {
        // Ends a suspended pass first, even inside a deferred transfer, because Vulkan copy and
        // clear commands must be recorded outside a rendering scope.
        this.polydium$endSuspendedPass();

        // Inside writeToBuffer, copyToBuffer or writeTimestamp the flush is skipped, so those
        // operations alone do not force out pending clears or the barrier.
        if (this.polydium$deferDepth == 0) {
            this.polydium$flushClears();
            this.polydium$flushBarrier();
        }
    }

    @Inject(method = "endCommandBuffer", at = @At("HEAD"))
    private void polydium$flushBeforeEnd(final CallbackInfo ci) {
        // Drains everything regardless of deferDepth, so no pending clear, barrier or open
        // rendering crosses the end of the command buffer.
        this.polydium$endSuspendedPass();
        this.polydium$flushClears();
        this.polydium$flushBarrier();
    }

    @Inject(method = "clearDepthTexture", at = @At("HEAD"), cancellable = true)
    private void polydium$deferDepthClear(
        final GpuTexture depthTexture,
        final double clearDepth,
        final CallbackInfo ci
    ) {
        // Records any clear already pending first, so only the newest request is held. flushClears
        // nulls both textures, so a depth-only request leaves no color clear pending.
        this.polydium$flushClears();

        this.polydium$clearDepthTexture = depthTexture;
        this.polydium$clearDepth = clearDepth;

        // Cancelling skips the original clear; it is recorded later by polydium$flushClears or
        // folded into a render pass.
        ci.cancel();
    }

    @Inject(
        method = "clearColorAndDepthTextures(" +
            "Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;" +
            "Lcom/mojang/blaze3d/textures/GpuTexture;D)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void polydium$deferColorAndDepthClear(
        final GpuTexture colorTexture,
        final Vector4fc clearColor,
        final GpuTexture depthTexture,
        final double clearDepth,
        final CallbackInfo ci
    ) {
        this.polydium$flushClears();

        this.polydium$clearColorTexture = colorTexture;
        this.polydium$clearColor = clearColor;
        this.polydium$clearDepthTexture = depthTexture;
        this.polydium$clearDepth = clearDepth;

        ci.cancel();
    }

    @ModifyVariable(
        method = "createRenderPass",
        at = @At("HEAD"),
        argsOnly = true
    )
    private RenderPassDescriptor polydium$clearOnLoad(final RenderPassDescriptor descriptor) {
        // Nothing is pending, so the descriptor passes through unchanged.
        if (this.polydium$clearColorTexture == null && this.polydium$clearDepthTexture == null) {
            return descriptor;
        }

        final RenderPass.RenderArea area = polydium$area(descriptor);
        // Edits go into a copied list and a new descriptor, leaving the caller's descriptor as it
        // was.
        final List<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> colors = new ArrayList<>(descriptor.colorAttachments());
        RenderPassDescriptor.Attachment<OptionalDouble> depth = descriptor.depthAttachment();

        for (int index = 0; index < colors.size(); index++) {
            final RenderPassDescriptor.Attachment<Optional<Vector4fc>> color = colors.get(index);

            // polydium$coversTexture requires the attachment to view the whole single-mip texture
            // with the render area filling it, so a load clear has the same effect as the pending
            // clear. Only the first such attachment takes it, because the field is nulled.
            if (
                color != null &&
                this.polydium$clearColorTexture != null &&
                polydium$coversTexture(color.textureView(), this.polydium$clearColorTexture, area)
            ) {
                // An attachment that already has its own clear value overwrites the whole texture
                // anyway. In both branches the pending clear is dropped.
                if (color.clearValue().isEmpty()) {
                    colors.set(index, new RenderPassDescriptor.Attachment<>(
                        color.textureView(),
                        Optional.of(this.polydium$clearColor)
                    ));
                }

                this.polydium$clearColorTexture = null;
            }
        }

        if (
            depth != null &&
            this.polydium$clearDepthTexture != null &&
            polydium$coversTexture(depth.textureView(), this.polydium$clearDepthTexture, area)
        ) {
            if (depth.clearValue().isEmpty()) {
                depth = new RenderPassDescriptor.Attachment<>(
                    depth.textureView(),
                    OptionalDouble.of(this.polydium$clearDepth)
                );
            }

            this.polydium$clearDepthTexture = null;
        }

        // Clears not folded into this pass are recorded now, with their barrier, before the pass
        // begins.
        this.polydium$flushClears();

        // Example: a pending depth clear of 1.0 on texture D, and a descriptor whose depth
        // attachment views all of D with no clear value. The new descriptor clears D to 1.0 on
        // load, and no separate clear is recorded.
        final RenderPassDescriptor replaced = RenderPassDescriptor.create(descriptor.label());

        replaced.colorAttachments = colors;
        replaced.depthAttachment = depth;
        replaced.renderArea = area;

        return replaced;
    }

    @Inject(method = "createRenderPass", at = @At("HEAD"), cancellable = true)
    private void polydium$continueSuspendedPass(
        final RenderPassDescriptor descriptor,
        final CallbackInfoReturnable<RenderPassBackend> cir
    ) {
        // Continues only when polydium$canContinue finds the new pass compatible with the
        // suspended one; otherwise the original method runs.
        if (!this.polydium$canContinue(descriptor)) {
            return;
        }

        final VkCommandBuffer commandBuffer = this.currentCommandBuffer;
        final Supplier<String> previousLabel = this.polydium$suspendedPass.getLabel();
        final VulkanDebug debug = this.device.instance().debug();

        // The rendering scope stays open; only the debug group and checkpoints are closed and
        // reopened, so each pass still appears under its own label.
        debug.endDebugGroup(commandBuffer);
        this.checkpointStorage.recordCheckpoint(
            commandBuffer,
            CheckpointExtension.CheckpointType.END_RENDER_PASS,
            previousLabel
        );

        debug.beginDebugGroup(commandBuffer, descriptor.label());
        this.checkpointStorage.recordCheckpoint(
            commandBuffer,
            CheckpointExtension.CheckpointType.BEGIN_RENDER_PASS,
            descriptor.label()
        );

        this.polydium$suspendedPass = null;
        this.polydium$suspendedDescriptor = null;
        // Set here because cancelling with setReturnValue returns before
        // polydium$rememberDescriptor's RETURN injection is reached.
        this.polydium$openDescriptor = descriptor;
        // The new pass object records into the same command buffer without beginning rendering
        // again. Its size comes from polydium$outputWidth and polydium$outputHeight.
        this.currentRenderPass = new VulkanRenderPass(
            this.device,
            (VulkanCommandEncoder) (Object) this,
            commandBuffer,
            this.checkpointStorage,
            polydium$area(descriptor),
            polydium$outputWidth(descriptor),
            polydium$outputHeight(descriptor),
            descriptor.depthAttachment() != null,
            descriptor.label()
        );

        cir.setReturnValue(this.currentRenderPass);
    }

    @Inject(method = "createRenderPass", at = @At("RETURN"))
    private void polydium$rememberDescriptor(
        final RenderPassDescriptor descriptor,
        final CallbackInfoReturnable<RenderPassBackend> cir
    ) {
        // Stored for polydium$suspendPass, which suspends only passes whose descriptor is known.
        this.polydium$openDescriptor = descriptor;
    }

    @Inject(method = "submitRenderPass", at = @At("HEAD"), cancellable = true)
    private void polydium$suspendPass(final CallbackInfo ci) {
        // With no open pass or no known descriptor, the original submit runs as usual.
        if (this.currentRenderPass == null || this.polydium$openDescriptor == null) {
            return;
        }

        // Keeps the rule that at most one pass is suspended.
        if (this.polydium$suspendedPass != null) {
            throw new IllegalStateException("A render pass is already suspended");
        }

        // The pass stays open instead of ending. The next createRenderPass may continue it;
        // otherwise polydium$endSuspendedPass ends it.
        this.polydium$suspendedPass = this.currentRenderPass;
        this.polydium$suspendedDescriptor = this.polydium$openDescriptor;

        this.polydium$openDescriptor = null;
        this.currentRenderPass = null;

        ci.cancel();
    }

    @Inject(method = "writeToBuffer", at = @At("HEAD"))
    private void polydium$beginUpload(
        final GpuBufferSlice destination,
        final ByteBuffer data,
        final CallbackInfo ci
    ) {
        // Matched by the decrement in polydium$endDeferred at RETURN.
        this.polydium$deferDepth++;

        final long buffer = ((VulkanGpuBuffer) destination.buffer()).vkBuffer();
        final long start = destination.offset();
        // Half-open byte range [start, end); an offset of 256 with 64 bytes remaining gives [256,
        // 320).
        final long end = start + data.remaining();

        // Touching bytes that an earlier transfer wrote or read before its barrier would race with
        // it, so the owed barrier is recorded first.
        if (this.polydium$overlapsPending(buffer, start, end)) {
            this.polydium$flushBarrier();
        }

        this.polydium$uploadBuffer = buffer;
        this.polydium$uploadStart = start;
        this.polydium$uploadEnd = end;
        // Zero keeps a source range left over from an earlier copy from being logged for this
        // write.
        this.polydium$readBuffer = 0L;
    }

    @Inject(method = "copyToBuffer", at = @At("HEAD"))
    private void polydium$beginCopy(
        final GpuBufferSlice source,
        final GpuBufferSlice target,
        final CallbackInfo ci
    ) {
        this.polydium$deferDepth++;

        final long sourceBuffer = ((VulkanGpuBuffer) source.buffer()).vkBuffer();
        final long targetBuffer = ((VulkanGpuBuffer) target.buffer()).vkBuffer();
        final long sourceStart = source.offset();
        final long sourceEnd = sourceStart + source.length();
        final long targetStart = target.offset();
        // The target range uses the source length, since that many bytes are copied.
        final long targetEnd = targetStart + source.length();

        // Checks the source against pending writes and the target against pending reads and
        // writes.
        if (
            this.polydium$overlapsPending(sourceBuffer, sourceStart, sourceEnd) ||
            this.polydium$overlapsPending(targetBuffer, targetStart, targetEnd)
        ) {
            this.polydium$flushBarrier();
        }

        this.polydium$uploadBuffer = targetBuffer;
        this.polydium$uploadStart = targetStart;
        this.polydium$uploadEnd = targetEnd;
        this.polydium$readBuffer = sourceBuffer;
        this.polydium$readStart = sourceStart;
        this.polydium$readEnd = sourceEnd;
    }

    @Inject(method = "writeTimestamp", at = @At("HEAD"))
    private void polydium$beginTimestamp(final CallbackInfo ci) {
        this.polydium$deferDepth++;
    }

    @Inject(
        method = { "writeTimestamp", "writeToBuffer", "copyToBuffer" },
        at = @At("RETURN")
    )
    private void polydium$endDeferred(final CallbackInfo ci) {
        // Shared exit for all three methods, undoing their HEAD increments.
        this.polydium$deferDepth--;
    }

    @WrapOperation(
        method = { "writeToBuffer", "copyToBuffer" },
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V"
        )
    )
    private void polydium$deferUploadBarrier(
        final VulkanCommandEncoder encoder,
        final MemoryStack stack,
        final Operation<Void> original
    ) {
        // Replaces the original barrier: the ranges set at HEAD are logged as triples, and one
        // barrier is marked as owed.
        this.polydium$pendingRanges.add(this.polydium$uploadBuffer);
        this.polydium$pendingRanges.add(this.polydium$uploadStart);
        this.polydium$pendingRanges.add(this.polydium$uploadEnd);

        // Only copies log a source range.
        if (this.polydium$readBuffer != 0L) {
            this.polydium$pendingRanges.add(this.polydium$readBuffer);
            this.polydium$pendingRanges.add(this.polydium$readStart);
            this.polydium$pendingRanges.add(this.polydium$readEnd);
        }

        this.polydium$barrierPending = true;
    }

    @Unique
    private boolean polydium$canContinue(final RenderPassDescriptor descriptor) {
        final RenderPassDescriptor previous = this.polydium$suspendedDescriptor;
        // A pending barrier or clear must be recorded outside rendering, so either one rules out
        // continuing.
        if (this.polydium$suspendedPass == null || this.polydium$barrierPending) {
            return false;
        }
        if (this.polydium$clearColorTexture != null || this.polydium$clearDepthTexture != null) {
            return false;
        }
        // Render areas are compared with equals; previous is non-null here because the suspended
        // pass and descriptor are set and cleared together.
        if (!polydium$area(descriptor).equals(polydium$area(previous))) {
            return false;
        }
        if (descriptor.colorAttachments().size() != previous.colorAttachments().size()) {
            return false;
        }

        // Each index must hold the same view object, compared by identity, or null on both sides.
        // A clear value on the new attachment would need a fresh load, so it blocks continuing.
        for (int index = 0; index < descriptor.colorAttachments().size(); index++) {
            final RenderPassDescriptor.Attachment<Optional<Vector4fc>> color = descriptor.colorAttachments().get(index);
            final RenderPassDescriptor.Attachment<Optional<Vector4fc>> previousColor = previous.colorAttachments().get(index);
            if (color == null || previousColor == null) {
                if (color != previousColor) {
                    return false;
                }
                continue;
            }

            if (
                color.textureView() != previousColor.textureView() ||
                color.clearValue().isPresent()
            ) {
                return false;
            }
        }

        final RenderPassDescriptor.Attachment<OptionalDouble> depth = descriptor.depthAttachment();
        final RenderPassDescriptor.Attachment<OptionalDouble> previousDepth = previous.depthAttachment();

        // Both null passes; exactly one null fails.
        if (depth == null || previousDepth == null) {
            return depth == previousDepth;
        }

        return
            depth.textureView() == previousDepth.textureView() &&
            depth.clearValue().isEmpty();
    }

    @Unique
    private void polydium$endSuspendedPass() {
        // The fields are cleared before recording, so a re-entrant call finds nothing to end and
        // rendering ends only once.
        final VulkanRenderPass pass = this.polydium$suspendedPass;
        if (pass == null) {
            return;
        }

        final VkCommandBuffer commandBuffer = this.currentCommandBuffer;
        this.polydium$suspendedPass = null;
        this.polydium$suspendedDescriptor = null;

        KHRDynamicRendering.vkCmdEndRenderingKHR(commandBuffer);

        this.device.instance().debug().endDebugGroup(commandBuffer);
        this.checkpointStorage.recordCheckpoint(
            commandBuffer,
            CheckpointExtension.CheckpointType.END_RENDER_PASS,
            pass.getLabel()
        );

        // The barrier after ending orders the pass's writes before whatever is recorded next.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VulkanCommandEncoder.memoryBarrier(commandBuffer, stack);
        }
    }

    @Unique
    private void polydium$flushClears() {
        this.polydium$endSuspendedPass();

        final GpuTexture color = this.polydium$clearColorTexture;
        final GpuTexture depth = this.polydium$clearDepthTexture;

        if (color == null && depth == null) {
            return;
        }

        // Cleared before recording so a re-entrant flush sees nothing pending. clearColor and
        // clearDepth keep their values, but they go unread until a texture is set again.
        this.polydium$clearColorTexture = null;
        this.polydium$clearDepthTexture = null;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (color != null) {
                this.clearColorTextureUnsynced(
                    stack,
                    color,
                    this.polydium$clearColor
                );
            }

            if (depth != null) {
                this.clearDepthTextureUnsynced(
                    stack,
                    depth,
                    this.polydium$clearDepth
                );
            }

            // One barrier follows both clears.
            this.memoryBarrier(stack);
        }
    }

    @Unique
    private void polydium$flushBarrier() {
        this.polydium$endSuspendedPass();

        if (!this.polydium$barrierPending) {
            return;
        }

        // A barrier that is owed with no command buffer recording cannot be honoured, so this
        // fails with an exception.
        if (this.currentCommandBuffer == null) {
            throw new IllegalStateException(
                "Upload barrier pending without a recording command buffer"
            );
        }

        this.polydium$barrierPending = false;
        // One barrier covers every logged range, so the log is emptied.
        this.polydium$pendingRanges.clear();

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VulkanCommandEncoder.memoryBarrier(this.currentCommandBuffer, stack);
        }
    }

    @Unique
    private boolean polydium$overlapsPending(
        final long buffer,
        final long start,
        final long end
    ) {
        final LongArrayList ranges = this.polydium$pendingRanges;

        // Steps over (buffer, start, end) triples. Two half-open ranges in one buffer overlap when
        // each starts before the other ends. Pending [0, 64) against new [64, 128): 64 < 64 is
        // false, so there is no overlap. Against [32, 96): 0 < 96 and 32 < 64, so they overlap.
        for (int index = 0; index < ranges.size(); index += 3) {
            if (
                ranges.getLong(index) == buffer &&
                ranges.getLong(index + 1) < end &&
                start < ranges.getLong(index + 2)
            ) {
                return true;
            }
        }

        return false;
    }

    @Unique
    private static RenderPass.RenderArea polydium$area(final RenderPassDescriptor descriptor) {
        return descriptor.renderArea;
    }

    @Unique
    private static int polydium$outputWidth(final RenderPassDescriptor descriptor) {
        // Takes the mip 0 width of the last non-null color attachment. The depth attachment is
        // used only when the color list is empty, so a list of only null entries gives 0. For
        // example, colors [A 1920 wide, null] give 1920.
        int width = 0;

        for (final RenderPassDescriptor.Attachment<Optional<Vector4fc>> color : descriptor.colorAttachments()) {
            if (color != null) {
                width = color.textureView().getWidth(0);
            }
        }

        if (descriptor.colorAttachments().isEmpty() && descriptor.depthAttachment() != null) {
            width = descriptor.depthAttachment().textureView().getWidth(0);
        }

        return width;
    }

    @Unique
    private static int polydium$outputHeight(final RenderPassDescriptor descriptor) {
        // Same rule as polydium$outputWidth, applied to heights.
        int height = 0;

        for (final RenderPassDescriptor.Attachment<Optional<Vector4fc>> color : descriptor.colorAttachments()) {
            if (color != null) {
                height = color.textureView().getHeight(0);
            }
        }

        if (descriptor.colorAttachments().isEmpty() && descriptor.depthAttachment() != null) {
            height = descriptor.depthAttachment().textureView().getHeight(0);
        }

        return height;
    }

    @Unique
    private static boolean polydium$coversTexture(
        final GpuTextureView view,
        final GpuTexture texture,
        final RenderPass.RenderArea area
    ) {
        // True only when the view targets this texture, the texture and view each have exactly one
        // mip starting at level 0, and fillsTexture holds for the area and view.
        return
            view.texture() == texture &&
            texture.getMipLevels() == 1 &&
            view.baseMipLevel() == 0 &&
            view.mipLevels() == 1 &&
            area.fillsTexture(view);
    }
}
