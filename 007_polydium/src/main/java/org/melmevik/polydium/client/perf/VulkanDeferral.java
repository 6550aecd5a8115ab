/*
 * Defers clears and upload barriers and keeps Vulkan rendering open across render passes, all
 * recorded through the Host's current command buffer. Callers bracket each upload, copy or
 * timestamp with a begin call and endDeferred, call deferUploadBarrier after an upload or copy,
 * and call flushBeforeCommand before other commands and flushBeforeEnd before recording ends. For
 * passes, rememberDescriptor marks a freshly begun pass, suspendPass keeps its rendering open at
 * pass end, and continueSuspendedPass or clearOnLoad runs when the next pass begins. The queued
 * clears, pending ranges and suspended or open pass state are shared by all these entry points.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor.Attachment;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDebug;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.checkpoints.CheckpointExtension.CheckpointStorage;
import com.mojang.renderpearl.backend.vulkan.checkpoints.CheckpointExtension.CheckpointType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRDynamicRendering;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkClearAttachment;
import org.lwjgl.vulkan.VkClearRect;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderingAttachmentInfo;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileFlag;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;

import static org.lwjgl.vulkan.VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE;
import static org.lwjgl.vulkan.VK10.VK_ATTACHMENT_LOAD_OP_LOAD;
import static org.lwjgl.vulkan.VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE;
import static org.lwjgl.vulkan.VK10.VK_ATTACHMENT_STORE_OP_STORE;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_GENERAL;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_UNDEFINED;

/**
 * Defers and reorders clears, upload barriers and render pass suspension in front of the renderer's command stream.
 * <p>
 * Clears are queued until a command that could observe them, and upload barriers are held back until an upload or
 * copy touches a pending range, a command is recorded outside a deferred operation, or recording ends. Render passes
 * are suspended so that a later pass with the same attachments and render area can continue them, and a continued
 * pass is restarted when it samples one of its attachments.
 */
public final class VulkanDeferral {

    /**
     * Supplies the command buffer, current render pass, device and checkpoint storage; every
     * command this class records goes through it.
     */
    private final Host host;

    /**
     * Buffer ranges covered by deferred upload barriers; emptied only when flushBarrier records
     * the barrier.
     */
    private final PendingRanges pendingRanges = new PendingRanges();
    /**
     * Nesting count of beginUpload, beginCopy and beginTimestamp against endDeferred; while it is
     * above zero, flushBeforeCommand leaves clears and the barrier queued.
     */
    private int deferDepth;

    /**
     * At most one color clear and one depth clear are queued; a null texture means none is queued,
     * and the matching value is then ignored.
     */
    private GpuTexture clearColorTexture;
    private Vector4fc clearColor;
    private GpuTexture clearDepthTexture;
    private double clearDepth;

    /**
     * Set by deferUploadBarrier; while true, a suspended pass cannot be continued, so the barrier
     * is not skipped.
     */
    private boolean barrierPending;

    // buffer ranges written and read by the upload or copy being recorded
    private long uploadBuffer;
    private long uploadStart;
    private long uploadEnd;
    /**
     * A readBuffer of 0 means the current operation has no source range, as for uploads.
     */
    private long readBuffer;
    private long readStart;
    private long readEnd;

    /**
     * Pass whose Vulkan rendering is still open in the command buffer although the caller has
     * ended it; at most one exists at a time.
     */
    private VulkanRenderPass suspendedPass;
    private RenderPassDescriptor suspendedDescriptor;
    /**
     * Descriptor of the pass currently open, or null when there is no pass to suspend.
     */
    private RenderPassDescriptor openDescriptor;
    /**
     * True when the open pass reuses a suspended rendering, so sampling one of its attachments
     * forces a real restart.
     */
    private boolean openPassContinued;
    private boolean openPassSampledAttachment;

    public VulkanDeferral(Host host) {
        this.host = host;
    }

    /**
     * Suspended rendering is always ended first. Inside a deferred operation the command is part
     * of that operation, so the clears and barrier stay queued and overlaps are checked by
     * beginUpload and beginCopy instead.
     */
    public void flushBeforeCommand() {
        endSuspendedPass();
        if (deferDepth == 0) {
            flushClears();
            flushBarrier();
        }
    }

    /**
     * Flushes everything whatever deferDepth is, because nothing may remain queued once recording
     * ends.
     */
    public void flushBeforeEnd() {
        endSuspendedPass();
        flushClears();
        flushBarrier();
    }

    public void deferDepthClear(GpuTexture texture, double depth) {
        if (GpuProfileFlag.ENABLED) {
            GpuProfiler.discard();
        }
        // Only one clear of each kind can be held, so any queued clear is recorded before this one
        // replaces it.
        if (clearColorTexture != null || clearDepthTexture != null) {
            flushClears();
        }
        this.clearDepthTexture = texture;
        this.clearDepth = depth;
    }

    public void deferColorClear(GpuTexture texture, Vector4fc color) {
        if (GpuProfileFlag.ENABLED) {
            GpuProfiler.discard();
        }
        // flushClears runs even with nothing queued, so it also ends any suspended rendering.
        flushClears();
        this.clearColorTexture = texture;
        this.clearColor = color;
    }

    /**
     * Queues a depth clear alongside an already queued color clear, without flushing the clears already queued.
     */
    public void deferPairedDepthClear(GpuTexture texture, double depth) {
        // Overwrites a queued depth clear without recording it.
        if (GpuProfileFlag.ENABLED) {
            GpuProfiler.discard();
        }
        this.clearDepthTexture = texture;
        this.clearDepth = depth;
    }

    /**
     * Folds queued clears into the load operations of attachments that cover the whole cleared
     * texture. For example, with a color clear queued for texture T and an attachment viewing
     * single-mip T over its full area, the attachment gets clearColor as its clear value unless it
     * already has one. The queued clear is dropped either way, because the pass clears all of T.
     * Clears that match no attachment are recorded before the pass begins.
     */
    public RenderPassDescriptor clearOnLoad(RenderPassDescriptor descriptor) {
        if (clearColorTexture == null && clearDepthTexture == null) {
            return descriptor;
        }
        // When the pass will continue the suspended rendering, the descriptor is left unchanged
        // and continueSuspendedPass applies the depth clear. A queued color clear never reaches
        // this point, because canContinue refuses it.
        if (canContinue(descriptor)) {
            return descriptor;
        }
        RenderPass.RenderArea area = area(descriptor);
        List<Attachment<Optional<Vector4fc>>> colors = new ArrayList<>(descriptor.colorAttachments());
        Attachment<OptionalDouble> depth = descriptor.depthAttachment();
        for (int i = 0; i < colors.size(); i++) {
            Attachment<Optional<Vector4fc>> color = colors.get(i);
            if (color == null || clearColorTexture == null) {
                continue;
            }
            if (coversTexture(color.textureView(), clearColorTexture, area)) {
                if (color.clearValue().isEmpty()) {
                    colors.set(i, new RenderPassDescriptor.Attachment<>(color.textureView(), Optional.of(clearColor)));
                }
                // After the first matching attachment the color clear is consumed, so later
                // attachments skip it through the null check above.
                clearColorTexture = null;
            }
        }
        if (depth != null && clearDepthTexture != null && coversTexture(depth.textureView(), clearDepthTexture, area)) {
            if (depth.clearValue().isEmpty()) {
                depth = new RenderPassDescriptor.Attachment<>(depth.textureView(), OptionalDouble.of(clearDepth));
            }
            clearDepthTexture = null;
        }
        // Records any clear that was not absorbed, and ends suspended rendering, before the new
        // pass begins.
        flushClears();
        return replaced(descriptor, colors, depth, area);
    }

    /**
     * Keeps the label and builds a new descriptor, so the caller's descriptor is never changed.
     */
    private static RenderPassDescriptor replaced(RenderPassDescriptor descriptor, List<Attachment<Optional<Vector4fc>>> colors,
                                                  Attachment<OptionalDouble> depth, RenderPass.RenderArea area) {
        return new RenderPassDescriptor(descriptor.label(), colors, depth, area);
    }

    /**
     * Tries to continue the suspended pass for a newly begun pass. Returns the pass to continue, or null if the
     * suspended pass cannot be continued.
     */
    public VulkanRenderPass continueSuspendedPass(RenderPassDescriptor descriptor) {
        if (!canContinue(descriptor)) {
            if (RenderPassStats.ENABLED && suspendedPass != null) {
                RenderPassStats.refused(suspendedPass.getLabel(), descriptor.label(), barrierPending ? "upload barrier pending" : "attachments, area or clear differ");
            }
            return null;
        }
        if (RenderPassStats.ENABLED) {
            RenderPassStats.merged();
        }

        // A clear value on the new descriptor's depth attachment takes priority over a queued
        // depth clear.
        OptionalDouble depthClear = descriptor.depthAttachment() == null ? OptionalDouble.empty() : descriptor.depthAttachment().clearValue();
        // canContinue has already checked that a queued depth clear covers this pass's depth
        // attachment, so it can be applied inside the pass.
        if (clearDepthTexture != null) {
            if (depthClear.isEmpty()) {
                depthClear = OptionalDouble.of(clearDepth);
            }
            clearDepthTexture = null;
        }

        // Only the debug group and checkpoints switch from the old label to the new one; no end or
        // begin of rendering is recorded, so the open Vulkan rendering carries over.
        VkCommandBuffer commandBuffer = host.polydium$currentCommandBuffer();
        CheckpointStorage checkpointStorage = host.polydium$checkpointStorage();
        VulkanDevice device = host.polydium$device();
        Supplier<String> previousLabel = suspendedPass.getLabel();
        VulkanDebug debug = device.instance().debug();
        debug.endDebugGroup(commandBuffer);
        checkpointStorage.recordCheckpoint(commandBuffer, CheckpointType.END_RENDER_PASS, previousLabel);
        debug.beginDebugGroup(commandBuffer, descriptor.label());
        checkpointStorage.recordCheckpoint(commandBuffer, CheckpointType.BEGIN_RENDER_PASS, descriptor.label());

        // Ownership of the open rendering passes from the suspended pass to the new pass object.
        suspendedPass = null;
        suspendedDescriptor = null;
        openDescriptor = descriptor;
        openPassContinued = true;
        openPassSampledAttachment = false;

        // The host object must be the command encoder itself, or this cast throws.
        VulkanRenderPass pass = new VulkanRenderPass(device, (VulkanCommandEncoder) (Object) host, commandBuffer,
                checkpointStorage, area(descriptor), outputWidth(descriptor), outputHeight(descriptor),
                descriptor.depthAttachment() != null, descriptor.label());
        host.polydium$setCurrentRenderPass(pass);
        if (GpuProfileFlag.ENABLED && GpuProfiler.recording) {
            GpuProfiler.passContinued();
        }

        // The load operation cannot change without restarting rendering, so a depth clear is
        // recorded as an attachment clear over the render area.
        if (depthClear.isPresent()) {
            clearDepthInPass(commandBuffer, area(descriptor), (float) depthClear.getAsDouble());
        }
        return pass;
    }

    /**
     * Marks a pass begun with fresh rendering, so sampling its attachments needs no restart.
     */
    public void rememberDescriptor(RenderPassDescriptor descriptor) {
        openDescriptor = descriptor;
        openPassContinued = false;
        openPassSampledAttachment = false;
        if (RenderPassStats.ENABLED) {
            RenderPassStats.begun();
        }
    }

    public void submitted() {
        if (RenderPassStats.ENABLED) {
            RenderPassStats.submit();
        }
    }

    /**
     * Returns true when the current pass's rendering is kept open for a later pass. It returns
     * false when there is no tracked pass, or when the pass sampled one of its own attachments; in
     * that case the descriptor is dropped so it cannot be suspended later.
     */
    public boolean suspendPass() {
        VulkanRenderPass current = host.polydium$currentRenderPass();
        if (current == null || openDescriptor == null) {
            return false;
        }
        if (openPassSampledAttachment) {
            openDescriptor = null;
            return false;
        }
        // Callers must end or continue a suspended pass before suspending another.
        if (suspendedPass != null) {
            throw new IllegalStateException("A render pass is already suspended");
        }
        suspendedPass = current;
        suspendedDescriptor = openDescriptor;
        openDescriptor = null;
        host.polydium$setCurrentRenderPass(null);
        return true;
    }

    /**
     * Only textures attached to the open pass matter; the check compares textures, not views.
     */
    public void sampled(GpuTextureView textureView) {
        RenderPassDescriptor descriptor = openDescriptor;
        if (descriptor == null || !attaches(descriptor, textureView.texture())) {
            return;
        }
        openPassSampledAttachment = true;
        // A continued pass never had its attachments stored and reloaded, so it is restarted once
        // with a barrier before the sample. Clearing the flag stops a second restart.
        if (openPassContinued) {
            openPassContinued = false;
            restartPass(descriptor);
        }
    }

    /**
     * The written range is [offset, offset + remaining bytes); for example, offset 256 with 64
     * bytes gives [256, 320). If it overlaps a range with a pending barrier, the barrier is
     * recorded now so the earlier write is ordered before this one.
     */
    public void beginUpload(GpuBufferSlice slice, ByteBuffer data) {
        deferDepth++;
        long vkBuffer = ((VulkanGpuBuffer) slice.buffer()).vkBuffer();
        long start = slice.offset();
        long end = start + data.remaining();
        if (overlapsPending(vkBuffer, start, end)) {
            flushBarrier();
        }
        uploadBuffer = vkBuffer;
        uploadStart = start;
        uploadEnd = end;
        readBuffer = 0L;
    }

    /**
     * The target range also takes the source length, and a barrier is flushed if either the read
     * or the written range overlaps pending writes.
     */
    public void beginCopy(GpuBufferSlice source, GpuBufferSlice target) {
        deferDepth++;
        long sourceBuffer = ((VulkanGpuBuffer) source.buffer()).vkBuffer();
        long targetBuffer = ((VulkanGpuBuffer) target.buffer()).vkBuffer();
        long sourceStart = source.offset();
        long sourceEnd = sourceStart + source.length();
        long targetStart = target.offset();
        long targetEnd = targetStart + source.length();
        if (overlapsPending(sourceBuffer, sourceStart, sourceEnd) || overlapsPending(targetBuffer, targetStart, targetEnd)) {
            flushBarrier();
        }
        uploadBuffer = targetBuffer;
        uploadStart = targetStart;
        uploadEnd = targetEnd;
        readBuffer = sourceBuffer;
        readStart = sourceStart;
        readEnd = sourceEnd;
    }

    /**
     * Only increases the nesting depth, so a timestamp does not flush queued clears or barriers.
     */
    public void beginTimestamp() {
        deferDepth++;
    }

    /**
     * Must be called once for each begin call; the depth has no lower bound check.
     */
    public void endDeferred() {
        deferDepth--;
    }

    /**
     * Records the ranges saved by the most recent beginUpload or beginCopy, so it must follow one
     * of them.
     */
    public void deferUploadBarrier() {
        pendingRanges.add(uploadBuffer, uploadStart, uploadEnd, readBuffer, readStart, readEnd);
        barrierPending = true;
    }

    /**
     * Continuation needs a suspended pass, no pending barrier, no queued color clear, and the same
     * render area. Each color slot must have the same null pattern and identical views, with no
     * clear values. The depth attachments must match, and a queued depth clear must be one that
     * can be applied inside the pass.
     */
    private boolean canContinue(RenderPassDescriptor descriptor) {
        RenderPassDescriptor previous = suspendedDescriptor;
        if (suspendedPass == null || barrierPending || clearColorTexture != null) {
            return false;
        }
        if (!area(descriptor).equals(area(previous)) || descriptor.colorAttachments().size() != previous.colorAttachments().size()) {
            return false;
        }

        for (int i = 0; i < descriptor.colorAttachments().size(); i++) {
            Attachment<Optional<Vector4fc>> color = descriptor.colorAttachments().get(i);
            Attachment<Optional<Vector4fc>> previousColor = previous.colorAttachments().get(i);
            if (color == null || previousColor == null) {
                if (color != previousColor) {
                    return false;
                }
            } else if (color.textureView() != previousColor.textureView() || color.clearValue().isPresent()) {
                return false;
            }
        }

        Attachment<OptionalDouble> depth = descriptor.depthAttachment();
        Attachment<OptionalDouble> previousDepth = previous.depthAttachment();
        if (depth == null || previousDepth == null) {
            // With no depth attachment on either side, a queued depth clear would have nowhere to
            // go inside the pass, so it blocks continuation.
            return depth == previousDepth && clearDepthTexture == null;
        }
        if (depth.textureView() != previousDepth.textureView()) {
            return false;
        }
        // The queued depth clear must cover the whole depth texture, so clearing the render area
        // inside the pass gives the same result as a full clear.
        return clearDepthTexture == null || coversTexture(depth.textureView(), clearDepthTexture, area(descriptor));
    }

    /**
     * Clears layer 0 of the depth attachment within the render area. The attachment index is left
     * at zero, which the depth aspect does not use.
     */
    private static void clearDepthInPass(VkCommandBuffer commandBuffer, RenderPass.RenderArea area, float depth) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkClearRect.Buffer rect = VkClearRect.calloc(1, stack);
            rect.baseArrayLayer(0);
            rect.layerCount(1);
            rect.rect().offset().set(area.x(), area.y());
            rect.rect().extent().set(area.width(), area.height());

            VkClearAttachment.Buffer clearAttachment = VkClearAttachment.calloc(1, stack);
            clearAttachment.aspectMask(VK10.VK_IMAGE_ASPECT_DEPTH_BIT);
            clearAttachment.clearValue().depthStencil().depth(depth);
            if (GpuProfileFlag.ENABLED) {
                GpuProfiler.beginFlush(commandBuffer, GpuProfiler.OP_CLEAR);
            }
            VK10.vkCmdClearAttachments(commandBuffer, clearAttachment, rect);
            if (GpuProfileFlag.ENABLED) {
                GpuProfiler.endFlush(commandBuffer);
            }
        }
    }

    /**
     * Drops the depth clear value so the restart keeps existing depth. Then it ends rendering,
     * records a memory barrier so the writes are visible to the sample, and begins again with
     * loading attachments through dynamic rendering or a legacy render pass.
     */
    private void restartPass(RenderPassDescriptor descriptor) {
        if (RenderPassStats.ENABLED) {
            RenderPassStats.split(host.polydium$currentRenderPass().getLabel());
        }
        VkCommandBuffer commandBuffer = host.polydium$currentCommandBuffer();
        RenderPass.RenderArea area = area(descriptor);
        Attachment<OptionalDouble> depth = descriptor.depthAttachment();
        if (depth != null) {
            depth = new RenderPassDescriptor.Attachment<>(depth.textureView(), OptionalDouble.empty());
        }
        RenderPassDescriptor loaded = replaced(descriptor, descriptor.colorAttachments(), depth, area);

        endRendering(commandBuffer);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VulkanCommandEncoder.memoryBarrier(commandBuffer, stack);
            VkRect2D renderArea = VkRect2D.calloc(stack);
            renderArea.offset().set(area.x(), area.y());
            renderArea.extent().set(area.width(), area.height());
            if (host.polydium$dynamicRendering()) {
                beginLoadedRendering(stack, commandBuffer, loaded, renderArea);
            } else {
                host.polydium$beginLegacyRenderPass(stack, loaded, renderArea);
            }
        }
    }

    /**
     * Every non-null color attachment and the depth attachment are loaded and stored in GENERAL
     * layout, whatever clear values the descriptor holds. Null color slots keep a zero image view
     * with undefined layout and don't-care operations.
     */
    private static void beginLoadedRendering(MemoryStack stack, VkCommandBuffer commandBuffer, RenderPassDescriptor descriptor, VkRect2D renderArea) {
        List<Attachment<Optional<Vector4fc>>> colors = descriptor.colorAttachments();
        VkRenderingAttachmentInfo.Buffer colorAttachments = VkRenderingAttachmentInfo.calloc(colors.size(), stack);
        for (int i = 0; i < colors.size(); i++) {
            Attachment<Optional<Vector4fc>> color = colors.get(i);
            VkRenderingAttachmentInfo info = colorAttachments.get(i).sType$Default();
            if (color == null) {
                info.imageLayout(VK_IMAGE_LAYOUT_UNDEFINED).loadOp(VK_ATTACHMENT_LOAD_OP_DONT_CARE).storeOp(VK_ATTACHMENT_STORE_OP_DONT_CARE);
            } else {
                loadAttachment(info, color.textureView());
            }
        }

        VkRenderingInfo renderingInfo = VkRenderingInfo.calloc(stack)
                .sType$Default()
                .renderArea(renderArea)
                .layerCount(1)
                .viewMask(0)
                .pColorAttachments(colorAttachments);
        if (descriptor.depthAttachment() != null) {
            renderingInfo.pDepthAttachment(loadAttachment(VkRenderingAttachmentInfo.calloc(stack).sType$Default(), descriptor.depthAttachment().textureView()));
        }
        KHRDynamicRendering.vkCmdBeginRenderingKHR(commandBuffer, renderingInfo);
    }

    /**
     * LOAD keeps the contents written before the restart, and STORE keeps this pass's writes.
     */
    private static VkRenderingAttachmentInfo loadAttachment(VkRenderingAttachmentInfo info, GpuTextureView textureView) {
        return info.imageView(((VulkanGpuTextureView) textureView).vkImageView())
                .imageLayout(VK_IMAGE_LAYOUT_GENERAL)
                .loadOp(VK_ATTACHMENT_LOAD_OP_LOAD)
                .storeOp(VK_ATTACHMENT_STORE_OP_STORE);
    }

    private void endRendering(VkCommandBuffer commandBuffer) {
        VulkanLegacyRendering.endRendering(host.polydium$device(), commandBuffer);
    }

    /**
     * The fields are cleared before recording, so nothing can treat the pass as continuable while
     * it is being ended. The barrier after ending rendering orders the pass's writes before the
     * next command.
     */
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
        endRendering(commandBuffer);

        host.polydium$device().instance().debug().endDebugGroup(commandBuffer);
        host.polydium$checkpointStorage().recordCheckpoint(commandBuffer, CheckpointType.END_RENDER_PASS, pass.getLabel());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VulkanCommandEncoder.memoryBarrier(commandBuffer, stack);
        }
    }

    /**
     * Records the color clear, then the depth clear, then a single barrier for both. The fields
     * are nulled first, so a re-entrant flush finds nothing queued.
     */
    private void flushClears() {
        endSuspendedPass();
        GpuTexture color = clearColorTexture;
        GpuTexture depth = clearDepthTexture;
        if (color == null && depth == null) {
            return;
        }
        clearColorTexture = null;
        clearDepthTexture = null;

        VkCommandBuffer commandBuffer = host.polydium$currentCommandBuffer();
        if (GpuProfileFlag.ENABLED) {
            GpuProfiler.beginFlush(commandBuffer, GpuProfiler.OP_CLEAR);
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (color != null) {
                host.polydium$clearColorUnsynced(stack, color, clearColor);
            }
            if (depth != null) {
                host.polydium$clearDepthUnsynced(stack, depth, clearDepth);
            }
            host.polydium$memoryBarrier(stack);
        }
        if (GpuProfileFlag.ENABLED) {
            GpuProfiler.endFlush(commandBuffer);
        }
    }

    /**
     * One global memory barrier covers every pending range, after which all ranges are forgotten.
     * A pending barrier with no command buffer being recorded is treated as a state error.
     */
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
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VulkanCommandEncoder.memoryBarrier(commandBuffer, stack);
        }
    }

    private boolean overlapsPending(long buffer, long start, long end) {
        return pendingRanges.overlaps(buffer, start, end);
    }

    /**
     * Single access point for a descriptor's render area, used for every area comparison and clear
     * rectangle.
     */
    private static RenderPass.RenderArea area(RenderPassDescriptor descriptor) {
        return descriptor.renderArea();
    }

    /**
     * The last non-null color attachment decides the width. The depth attachment is used when no
     * color attachment is set, as in an empty list or one holding only nulls. For example, colors
     * [A(1920), null] give 1920.
     */
    public static int outputWidth(RenderPassDescriptor descriptor) {
        int width = 0;
        for (Attachment<Optional<Vector4fc>> color : descriptor.colorAttachments()) {
            if (color != null) {
                width = color.textureView().getWidth(0);
            }
        }
        if (width == 0 && descriptor.depthAttachment() != null) {
            width = descriptor.depthAttachment().textureView().getWidth(0);
        }
        return width;
    }

    /**
     * Follows the same rule as outputWidth: the last non-null color attachment, otherwise the
     * depth attachment.
     */
    public static int outputHeight(RenderPassDescriptor descriptor) {
        int height = 0;
        for (Attachment<Optional<Vector4fc>> color : descriptor.colorAttachments()) {
            if (color != null) {
                height = color.textureView().getHeight(0);
            }
        }
        if (height == 0 && descriptor.depthAttachment() != null) {
            height = descriptor.depthAttachment().textureView().getHeight(0);
        }
        return height;
    }

    private static boolean attaches(RenderPassDescriptor descriptor, GpuTexture texture) {
        for (Attachment<Optional<Vector4fc>> color : descriptor.colorAttachments()) {
            if (color != null && color.textureView().texture() == texture) {
                return true;
            }
        }
        return descriptor.depthAttachment() != null && descriptor.depthAttachment().textureView().texture() == texture;
    }

    /**
     * Full coverage needs the view to be of this exact texture, the texture to have one mip level,
     * the view to show only mip 0, and the area to fill that view.
     */
    private static boolean coversTexture(GpuTextureView view, GpuTexture texture, RenderPass.RenderArea area) {
        return view.texture() == texture && texture.getMipLevels() == 1 && view.baseMipLevel() == 0 && view.mipLevels() == 1 && area.fillsTexture(view);
    }

    /**
     * Callbacks this class needs from the command encoder; the clear methods record no barrier of
     * their own, which flushClears adds after them.
     */
    public interface Host {
        VkCommandBuffer polydium$currentCommandBuffer();
        VulkanRenderPass polydium$currentRenderPass();
        void polydium$setCurrentRenderPass(VulkanRenderPass pass);
        VulkanDevice polydium$device();
        CheckpointStorage polydium$checkpointStorage();
        void polydium$clearColorUnsynced(MemoryStack stack, GpuTexture texture, Vector4fc color);
        void polydium$clearDepthUnsynced(MemoryStack stack, GpuTexture texture, double clearValue);
        void polydium$memoryBarrier(MemoryStack stack);
        void polydium$sampled(GpuTextureView textureView);
        boolean polydium$dynamicRendering();
        void polydium$beginLegacyRenderPass(MemoryStack stack, RenderPassDescriptor descriptor, VkRect2D renderArea);
    }
}
