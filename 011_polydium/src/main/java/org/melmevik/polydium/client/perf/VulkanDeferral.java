package org.melmevik.polydium.client.perf;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_DEPTH_BIT;
import static org.lwjgl.vulkan.VK10.vkCmdClearAttachments;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass.RenderArea;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor.Attachment;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDebug;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.checkpoints.CheckpointExtension;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkClearAttachment;
import org.lwjgl.vulkan.VkClearRect;
import org.lwjgl.vulkan.VkCommandBuffer;

/**
 * Tracks deferred work for one Vulkan command recording batch.
 * The encoder may hold pending clears, pending barriers, and one suspended render pass.
 */
public final class VulkanDeferral {
    /** Vulkan encoder operations this state machine must flush or query before recording a command. */
    public interface Host {
        VkCommandBuffer polydium$currentCommandBuffer();

        VulkanRenderPass polydium$currentRenderPass();

        void polydium$setCurrentRenderPass(VulkanRenderPass renderPass);

        VulkanDevice polydium$device();

        CheckpointExtension.CheckpointStorage polydium$checkpointStorage();

        void polydium$clearColorUnsynced(MemoryStack stack, GpuTexture texture, Vector4fc color);

        void polydium$clearDepthUnsynced(MemoryStack stack, GpuTexture texture, double depth);

        void polydium$memoryBarrier(MemoryStack stack);
    }

    private final Host host;

    /**
     * Buffer ranges written or read by uploads and copies whose barrier has not been emitted yet.
     * Stored as [buffer1, start1, end1, buffer2, start2, end2, ...] triplets.
     * The barrier is flushed before any overlapping upload or copy.
     */
    private final LongArrayList pendingRanges = new LongArrayList();

    private int deferDepth;

    private GpuTexture clearColorTexture;
    private Vector4fc clearColor;
    private GpuTexture clearDepthTexture;
    private double clearDepth;

    /** True while an upload or copy barrier is deferred and a memoryBarrier has not been emitted. */
    private boolean barrierPending;

    /** Written and read ranges of the current upload or copy. */
    private long uploadBuffer;
    private long uploadStart;
    private long uploadEnd;
    private long readBuffer;
    private long readStart;
    private long readEnd;

    private VulkanRenderPass suspendedPass;
    private RenderPassDescriptor suspendedDescriptor;
    private RenderPassDescriptor openDescriptor;

    public VulkanDeferral(Host host) {
        this.host = host;
    }

    /** Ends any suspended pass and flushes deferred clear and barrier work outside defer scopes. */
    public void flushBeforeCommand() {
        endSuspendedPass();
        if (deferDepth == 0) {
            flushClears();
            flushBarrier();
        }
    }

    /** Flushes all deferred state regardless of defer scopes. */
    public void flushBeforeEnd() {
        endSuspendedPass();
        flushClears();
        flushBarrier();
    }

    /** Defers a depth clear, flushing any clear that is already pending. */
    public void deferDepthClear(GpuTexture depthTexture, double clearDepth) {
        if (clearColorTexture != null || clearDepthTexture != null) {
            flushClears();
        }
        clearDepthTexture = depthTexture;
        this.clearDepth = clearDepth;
    }

    /** Defers a color clear, flushing any clear that is already pending. */
    public void deferColorClear(GpuTexture colorTexture, Vector4fc clearColor) {
        flushClears();
        clearColorTexture = colorTexture;
        this.clearColor = clearColor;
    }

    /** Defers a depth clear alongside the pending color clear without flushing it. */
    public void deferPairedDepthClear(GpuTexture depthTexture, double clearDepth) {
        clearDepthTexture = depthTexture;
        this.clearDepth = clearDepth;
    }

    /** Pass-time resolution of deferred clears into load clears where the attachments cover the textures. */
    public RenderPassDescriptor clearOnLoad(RenderPassDescriptor descriptor) {
        if (clearColorTexture == null && clearDepthTexture == null) {
            return descriptor;
        }
        // Continuation paths get first pick.
        if (canContinue(descriptor)) {
            return descriptor;
        }
        RenderArea area = area(descriptor);
        List<Attachment<Optional<Vector4fc>>> colors =
                new ArrayList<Attachment<Optional<Vector4fc>>>(descriptor.colorAttachments());
        Attachment<OptionalDouble> depth = descriptor.depthAttachment();
        for (int i = 0; i < colors.size(); i++) {
            Attachment<Optional<Vector4fc>> color = colors.get(i);
            if (color == null || clearColorTexture == null) {
                continue;
            }
            if (coversTexture(color.textureView(), clearColorTexture, area)) {
                if (color.clearValue().isEmpty()) {
                    colors.set(i, new Attachment<Optional<Vector4fc>>(
                            color.textureView(), Optional.of(clearColor)));
                }
                // When the pass clears with its own color, the deferred clear is superseded
                clearColorTexture = null;
            }
        }
        if (depth != null && clearDepthTexture != null
                && coversTexture(depth.textureView(), clearDepthTexture, area)) {
            if (depth.clearValue().isEmpty()) {
                depth = new Attachment<OptionalDouble>(depth.textureView(), OptionalDouble.of(clearDepth));
            }
            clearDepthTexture = null;
        }
        flushClears();
        return new RenderPassDescriptor(descriptor.label(), colors, depth, area);
    }

    /** Reuses an open render pass for an equivalent non-clearing descriptor. */
    public VulkanRenderPass continueSuspendedPass(RenderPassDescriptor descriptor) {
        if (!canContinue(descriptor)) {
            if (RenderPassStats.ENABLED && suspendedPass != null) {
                RenderPassStats.refused(suspendedPass.getLabel(), descriptor.label(),
                        barrierPending ? "upload barrier pending" : "attachments, area or clear differ");
            }
            return null;
        }
        if (RenderPassStats.ENABLED) {
            RenderPassStats.merged();
        }
        OptionalDouble depthClear = descriptor.depthAttachment() == null ? OptionalDouble.empty()
                : descriptor.depthAttachment().clearValue();
        if (clearDepthTexture != null) {
            if (depthClear.isEmpty()) {
                depthClear = OptionalDouble.of(clearDepth);
            }
            clearDepthTexture = null;
        }

        VkCommandBuffer commandBuffer = host.polydium$currentCommandBuffer();
        CheckpointExtension.CheckpointStorage checkpointStorage = host.polydium$checkpointStorage();
        VulkanDevice device = host.polydium$device();

        var previousLabel = suspendedPass.getLabel();
        VulkanDebug debug = device.instance().debug();
        debug.endDebugGroup(commandBuffer);
        checkpointStorage.recordCheckpoint(commandBuffer,
                CheckpointExtension.CheckpointType.END_RENDER_PASS, previousLabel);

        debug.beginDebugGroup(commandBuffer, descriptor.label());
        checkpointStorage.recordCheckpoint(commandBuffer,
                CheckpointExtension.CheckpointType.BEGIN_RENDER_PASS, descriptor.label());

        suspendedPass = null;
        suspendedDescriptor = null;
        openDescriptor = descriptor;
        VulkanRenderPass pass = new VulkanRenderPass(device, (VulkanCommandEncoder) host, commandBuffer,
                checkpointStorage, area(descriptor), outputWidth(descriptor), outputHeight(descriptor),
                descriptor.depthAttachment() != null, descriptor.label());
        host.polydium$setCurrentRenderPass(pass);

        if (depthClear.isPresent()) {
            clearDepthInPass(commandBuffer, area(descriptor), (float) depthClear.getAsDouble());
        }
        return pass;
    }

    /** Remembers the descriptor of the render pass that was just opened. */
    public void rememberDescriptor(RenderPassDescriptor descriptor) {
        openDescriptor = descriptor;
        if (RenderPassStats.ENABLED) {
            RenderPassStats.begun();
        }
    }

    /** Counts one submit in the render pass statistics. */
    public void submitted() {
        if (RenderPassStats.ENABLED) {
            RenderPassStats.submit();
        }
    }

    /** Marks the current render pass as suspended for possible continuation. */
    public boolean suspendPass() {
        VulkanRenderPass current = host.polydium$currentRenderPass();
        if (current == null || openDescriptor == null) {
            return false;
        }
        if (suspendedPass != null) {
            throw new IllegalStateException("A render pass is already suspended");
        }
        suspendedPass = current;
        suspendedDescriptor = openDescriptor;
        openDescriptor = null;
        host.polydium$setCurrentRenderPass(null);
        return true;
    }

    /** Starts deferral for an upload destination range. */
    public void beginUpload(GpuBufferSlice destination, ByteBuffer data) {
        deferDepth++;
        long buffer = ((VulkanGpuBuffer) destination.buffer()).vkBuffer();
        long start = destination.offset();
        long end = start + data.remaining();
        // Flush the deferred barrier if this range overlaps a pending one
        if (overlapsPending(buffer, start, end)) {
            flushBarrier();
        }
        uploadBuffer = buffer;
        uploadStart = start;
        uploadEnd = end;
        readBuffer = 0L;
    }

    /** Starts deferral for a copy source and destination range. */
    public void beginCopy(GpuBufferSlice source, GpuBufferSlice target) {
        deferDepth++;
        long sourceBuffer = ((VulkanGpuBuffer) source.buffer()).vkBuffer();
        long targetBuffer = ((VulkanGpuBuffer) target.buffer()).vkBuffer();
        long sourceStart = source.offset();
        long sourceEnd = sourceStart + source.length();
        long targetStart = target.offset();
        long targetEnd = targetStart + source.length();
        // Flush pending writes to either buffer's region
        if (overlapsPending(sourceBuffer, sourceStart, sourceEnd)
                || overlapsPending(targetBuffer, targetStart, targetEnd)) {
            flushBarrier();
        }
        uploadBuffer = targetBuffer;
        uploadStart = targetStart;
        uploadEnd = targetEnd;
        readBuffer = sourceBuffer;
        readStart = sourceStart;
        readEnd = sourceEnd;
    }

    public void beginTimestamp() {
        deferDepth++;
    }

    public void endDeferred() {
        deferDepth--;
    }

    /** Marks the current upload or copy ranges as pending a later flushed barrier. */
    public void deferUploadBarrier() {
        pendingRanges.add(uploadBuffer);
        pendingRanges.add(uploadStart);
        pendingRanges.add(uploadEnd);
        if (readBuffer != 0L) {
            pendingRanges.add(readBuffer);
            pendingRanges.add(readStart);
            pendingRanges.add(readEnd);
        }
        barrierPending = true;
    }

    /** Whether the suspended pass can be reused for this descriptor without a barrier or color clear in between. */
    private boolean canContinue(RenderPassDescriptor descriptor) {
        RenderPassDescriptor previous = suspendedDescriptor;
        if (suspendedPass == null || barrierPending) {
            return false;
        }
        if (clearColorTexture != null) {
            return false;
        }
        if (!area(descriptor).equals(area(previous))
                || descriptor.colorAttachments().size() != previous.colorAttachments().size()) {
            return false;
        }
        for (int i = 0; i < descriptor.colorAttachments().size(); i++) {
            Attachment<Optional<Vector4fc>> color = descriptor.colorAttachments().get(i);
            Attachment<Optional<Vector4fc>> previousColor = previous.colorAttachments().get(i);
            if (color == null || previousColor == null) {
                if (color != previousColor) {
                    return false;
                }
                continue;
            }
            if (color.textureView() != previousColor.textureView() || color.clearValue().isPresent()) {
                return false;
            }
        }
        Attachment<OptionalDouble> depth = descriptor.depthAttachment();
        Attachment<OptionalDouble> previousDepth = previous.depthAttachment();
        if (depth == null || previousDepth == null) {
            return depth == previousDepth && clearDepthTexture == null;
        }
        return depth.textureView() == previousDepth.textureView()
                && (clearDepthTexture == null || coversTexture(depth.textureView(), clearDepthTexture, area(descriptor)));
    }

    /** Clears the depth bound to an already recording render pass. */
    private static void clearDepthInPass(final VkCommandBuffer commandBuffer, final RenderArea area, final float depth) {
        try (MemoryStack stack = stackPush()) {
            final VkClearRect.Buffer rects = VkClearRect.calloc(1, stack);
            rects.baseArrayLayer(0);
            rects.layerCount(1);
            rects.rect().offset().set(area.x(), area.y());
            rects.rect().extent().set(area.width(), area.height());

            final VkClearAttachment.Buffer attachments = VkClearAttachment.calloc(1, stack);
            attachments.aspectMask(VK_IMAGE_ASPECT_DEPTH_BIT);
            attachments.clearValue().depthStencil().depth(depth);

            vkCmdClearAttachments(commandBuffer, attachments, rects);
        }
    }

    /** Ends the suspended legacy render pass and emits all state owned by its checkpoint bracket. */
    private void endSuspendedPass() {
        VulkanRenderPass pass = suspendedPass;
        if (pass == null) {
            return;
        }
        if (RenderPassStats.ENABLED) {
            RenderPassStats.split(pass.getLabel());
        }
        VkCommandBuffer commandBuffer = host.polydium$currentCommandBuffer();
        suspendedPass = null;
        suspendedDescriptor = null;
        VulkanLegacyRendering.endRendering(host.polydium$device(), commandBuffer);
        host.polydium$device().instance().debug().endDebugGroup(commandBuffer);
        host.polydium$checkpointStorage()
                .recordCheckpoint(commandBuffer, CheckpointExtension.CheckpointType.END_RENDER_PASS, pass.getLabel());
        try (MemoryStack stack = stackPush()) {
            VulkanCommandEncoder.memoryBarrier(commandBuffer, stack);
        }
    }

    /** Flushes pending texture clears outside any render pass. */
    private void flushClears() {
        endSuspendedPass();
        GpuTexture color = clearColorTexture;
        GpuTexture depth = clearDepthTexture;
        if (color == null && depth == null) {
            return;
        }
        clearColorTexture = null;
        clearDepthTexture = null;
        try (MemoryStack stack = stackPush()) {
            if (color != null) {
                host.polydium$clearColorUnsynced(stack, color, clearColor);
            }
            if (depth != null) {
                host.polydium$clearDepthUnsynced(stack, depth, clearDepth);
            }
            host.polydium$memoryBarrier(stack);
        }
    }

    /** Emits the deferred upload barrier, if one is pending. */
    private void flushBarrier() {
        endSuspendedPass();
        if (!barrierPending) {
            return;
        }
        VkCommandBuffer commandBuffer = host.polydium$currentCommandBuffer();
        if (commandBuffer == null) {
            throw new IllegalStateException("Upload barrier pending without a recording command buffer");
        }
        barrierPending = false;
        pendingRanges.clear();
        try (MemoryStack stack = stackPush()) {
            VulkanCommandEncoder.memoryBarrier(commandBuffer, stack);
        }
    }

    private boolean overlapsPending(long buffer, long start, long end) {
        final LongArrayList ranges = pendingRanges;
        for (int i = 0; i < ranges.size(); i += 3) {
            if (ranges.getLong(i) == buffer && ranges.getLong(i + 1) < end && start < ranges.getLong(i + 2)) {
                return true;
            }
        }
        return false;
    }

    private static RenderArea area(RenderPassDescriptor descriptor) { return descriptor.renderArea(); }

    /** Output width comes from the last non-null color attachment, or the depth attachment when no color attachment is set. */
    static int outputWidth(RenderPassDescriptor descriptor) {
        int width = 0;
        for (Attachment<?> color : descriptor.colorAttachments()) {
            if (color != null) {
                width = color.textureView().getWidth(0);
            }
        }
        if (width == 0 && descriptor.depthAttachment() != null) {
            width = descriptor.depthAttachment().textureView().getWidth(0);
        }
        return width;
    }

    /** Output height follows the same attachment rule as output width. */
    static int outputHeight(RenderPassDescriptor descriptor) {
        int height = 0;
        for (Attachment<?> color : descriptor.colorAttachments()) {
            if (color != null) {
                height = color.textureView().getHeight(0);
            }
        }
        if (height == 0 && descriptor.depthAttachment() != null) {
            height = descriptor.depthAttachment().textureView().getHeight(0);
        }
        return height;
    }

    private static boolean coversTexture(GpuTextureView textureView, GpuTexture texture, RenderArea area) {
        return textureView.texture() == texture
                && texture.getMipLevels() == 1
                && textureView.baseMipLevel() == 0
                && textureView.mipLevels() == 1
                && area.fillsTexture(textureView);
    }
}
