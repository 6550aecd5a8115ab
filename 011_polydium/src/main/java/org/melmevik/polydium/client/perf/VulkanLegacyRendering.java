/*
 * Records drawing through Vulkan render passes and framebuffers instead of dynamic rendering, and
 * hands out descriptor sets from pooled descriptor pools. beginRenderPass gathers image views and
 * clear values from a RenderPassDescriptor, takes a render pass from the device's RenderPassCache,
 * creates a framebuffer whose destruction is queued on the encoder, and begins the pass;
 * endRendering picks between ending dynamic rendering and endRenderPass. RenderPassCache keys
 * passes by attachment formats and load ops under a lock. DescriptorPools allocates sets and
 * recycles exhausted pools through the encoder's destroy queue.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRDynamicRendering;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkAttachmentDescription2;
import org.lwjgl.vulkan.VkAttachmentReference2;
import org.lwjgl.vulkan.VkClearValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkFramebufferCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfoKHR;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderPassBeginInfo;
import org.lwjgl.vulkan.VkRenderPassCreateInfo2;
import org.lwjgl.vulkan.VkSubpassBeginInfo;
import org.lwjgl.vulkan.VkSubpassDescription2;
import org.lwjgl.vulkan.VkSubpassEndInfo;

/**
 * Traditional Vulkan rendering with render passes, standing in for the dynamic-rendering path.
 *
 * <p>Render passes are cached by attachment shape. Framebuffers are created per pass and handed to the encoder for destruction.
 */
public final class VulkanLegacyRendering {
    /** Set through the {@code polydium.vulkan.legacyRenderPasses} system property at launch. */
    public static final boolean FORCE = Boolean.getBoolean("polydium.vulkan.legacyRenderPasses");

    /**
     * Only static members and nested types are used; the class is never instantiated.
     */
    private VulkanLegacyRendering() {
    }

    /** Begins a legacy render pass for the descriptor, with a framebuffer created for this pass. */
    public static void beginRenderPass(VulkanDevice device, VulkanCommandEncoder encoder, VkCommandBuffer cmdBuf, RenderPassDescriptor descriptor, VkRect2D renderArea) {
        // Every buffer and struct below lives on the thread's LWJGL stack and is freed when this
        // block closes, so both Vulkan calls that read them run inside it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            List<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> colorAttachments = descriptor.colorAttachments();
            RenderPassDescriptor.Attachment<OptionalDouble> depthAttachment = descriptor.depthAttachment();

            // One slot per color attachment plus one for depth; null colors and a missing depth
            // leave slots unfilled, and flip later trims the buffer to the views actually put.
            LongBuffer attachments = stack.mallocLong(colorAttachments.size() + 1);
            // Zeroed on allocation, so an attachment without a clear value keeps an all-zero
            // entry, which Vulkan ignores for attachments that load.
            VkClearValue.Buffer clearValues = VkClearValue.calloc(colorAttachments.size() + 1, stack);
            for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> colorAttachment : colorAttachments) {
                // A null color gets neither a view nor a clear value; the render pass built for
                // this descriptor maps it to VK_ATTACHMENT_UNUSED without an attachment
                // description, so attachment indices still match this compacted list.
                if (colorAttachment == null) {
                    continue;
                }
                attachments.put(((VulkanGpuTextureView) colorAttachment.textureView()).vkImageView());
                // get() advances the position even when no clear value is present, keeping each
                // clear value's index equal to its attachment's index.
                VkClearValue clearValue = clearValues.get();
                colorAttachment.clearValue().ifPresent(color -> VulkanUtils.putArgb(clearValue.color(), color));
            }
            if (depthAttachment != null) {
                attachments.put(((VulkanGpuTextureView) depthAttachment.textureView()).vkImageView());
                VkClearValue clearValue = clearValues.get();
                // Only the depth half is written; the stencil clear stays zero.
                depthAttachment.clearValue().ifPresent(depth -> clearValue.depthStencil().depth((float) depth));
            }

            // Built from the same descriptor, so its attachment order (non-null colors, then
            // depth) and clear-or-load choices line up with the views and clear values gathered
            // above.
            long renderPass = ((Device) device).polydium$renderPassCache().get(descriptor);
            // flip sets the limit to the number of views put, which becomes the framebuffer's
            // attachment count and must equal the render pass's attachment count.
            VkFramebufferCreateInfo framebufferInfo = VkFramebufferCreateInfo.calloc(stack)
                    .sType$Default()
                    .renderPass(renderPass)
                    .pAttachments(attachments.flip())
                    .width(VulkanDeferral.outputWidth(descriptor))
                    .height(VulkanDeferral.outputHeight(descriptor))
                    .layers(1);
            LongBuffer pFramebuffer = stack.mallocLong(1);
            VulkanUtils.crashIfFailure(device, VK12.vkCreateFramebuffer(device.vkDevice(), framebufferInfo, null, pFramebuffer), "Failed to create VkFramebuffer");
            // The handle is read only after the creation result has been checked.
            long framebuffer = pFramebuffer.get(0);
            // The recorded pass still refers to this framebuffer, so it is not destroyed here; the
            // lambda captures the handle and the encoder runs it later.
            encoder.queueForDestroy(() -> VK12.vkDestroyFramebuffer(device.vkDevice(), framebuffer, null));

            VkRenderPassBeginInfo beginInfo = VkRenderPassBeginInfo.calloc(stack)
                    .sType$Default()
                    .renderPass(renderPass)
                    .framebuffer(framebuffer)
                    .renderArea(renderArea)
                    .pClearValues(clearValues.flip());
            // Inline contents: commands for the pass are recorded straight into cmdBuf, not from
            // secondary buffers; endRenderPass or endRendering closes it.
            VK12.vkCmdBeginRenderPass2(cmdBuf, beginInfo, VkSubpassBeginInfo.calloc(stack).sType$Default().contents(VK12.VK_SUBPASS_CONTENTS_INLINE));
        }
    }

    public static void endRenderPass(VkCommandBuffer cmdBuf) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Must be called on the command buffer that beginRenderPass opened the pass on.
            VK12.vkCmdEndRenderPass2(cmdBuf, VkSubpassEndInfo.calloc(stack).sType$Default());
        }
    }

    /** Ends dynamic rendering when the device uses it, otherwise the legacy render pass. */
    public static void endRendering(VulkanDevice device, VkCommandBuffer cmdBuf) {
        // The choice must match how rendering was begun on this command buffer, since ending a
        // render pass with vkCmdEndRenderingKHR, or dynamic rendering with vkCmdEndRenderPass2, is
        // invalid.
        if (((Device) device).polydium$dynamicRendering()) {
            KHRDynamicRendering.vkCmdEndRenderingKHR(cmdBuf);
        } else {
            endRenderPass(cmdBuf);
        }
    }

    /** Capability queries and the render-pass cache, reached by casting a {@code VulkanDevice}. */
    public interface Device {
        boolean polydium$dynamicRendering();

        boolean polydium$pushDescriptors();

        RenderPassCache polydium$renderPassCache();
    }

    /** Allocates descriptor sets, reached by casting an encoder. */
    public interface Encoder {
        /** Allocates one descriptor set with {@code layout}. */
        long polydium$allocateDescriptorSet(long layout);
    }

    /**
     * Exposes a pipeline's descriptor set layout as a raw handle.
     */
    public interface Pipeline {
        long polydium$descriptorSetLayout();
    }

    /** Caches render passes by attachment shape. */
    public static final class RenderPassCache {
        private final VulkanDevice device;
        /**
         * Keyed by value: Description and Attachment are records, so passes with equal formats and
         * load ops share one entry. Read and written only inside the synchronized get and destroy.
         */
        private final Object2LongOpenHashMap<Description> renderPasses = new Object2LongOpenHashMap<>();

        public RenderPassCache(VulkanDevice device) {
            this.device = device;
        }

        /** The render pass matching the formats of a dynamic-rendering pipeline; every attachment loads. */
        public long get(VkPipelineRenderingCreateInfoKHR rendering) {
            // A color slot of VK_FORMAT_UNDEFINED becomes null, the same key a null descriptor
            // attachment gives, so the slot maps to VK_ATTACHMENT_UNUSED. Load ops are part of the
            // key, so this all-loading pass equals a descriptor's pass only when that descriptor
            // clears nothing; Vulkan render pass compatibility ignores load ops, so a pipeline
            // built against it still fits a clearing pass with the same formats.
            IntBuffer colorFormats = rendering.pColorAttachmentFormats();
            List<@Nullable Attachment> colors = new ArrayList<>(rendering.colorAttachmentCount());
            for (int i = 0; i < rendering.colorAttachmentCount(); i++) {
                int format = colorFormats.get(i);
                colors.add(format == VK12.VK_FORMAT_UNDEFINED ? null : new Attachment(format, VK12.VK_ATTACHMENT_LOAD_OP_LOAD));
            }
            int depthFormat = rendering.depthAttachmentFormat();
            return get(new Description(colors, depthFormat == VK12.VK_FORMAT_UNDEFINED ? null : new Attachment(depthFormat, VK12.VK_ATTACHMENT_LOAD_OP_LOAD)));
        }

        /** The render pass for this descriptor, created on first use. An attachment clears when it has a clear value and loads otherwise. */
        public long get(RenderPassDescriptor descriptor) {
            List<@Nullable Attachment> colors = new ArrayList<>(descriptor.colorAttachments().size());
            for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> color : descriptor.colorAttachments()) {
                // A null stays null so list positions keep matching the descriptor's color
                // attachment indices.
                colors.add(color == null ? null : attachment(color.textureView(), color.clearValue().isPresent()));
            }
            RenderPassDescriptor.Attachment<OptionalDouble> depth = descriptor.depthAttachment();
            return get(new Description(colors, depth == null ? null : attachment(depth.textureView(), depth.clearValue().isPresent())));
        }

        private static Attachment attachment(GpuTextureView view, boolean clear) {
            // Clearing depends only on whether a clear value is present: a depth with
            // OptionalDouble.of(1.0) gets LOAD_OP_CLEAR, an empty OptionalDouble gets
            // LOAD_OP_LOAD.
            return new Attachment(VulkanConst.toVk(view.texture().getFormat()), clear ? VK12.VK_ATTACHMENT_LOAD_OP_CLEAR : VK12.VK_ATTACHMENT_LOAD_OP_LOAD);
        }

        private synchronized long get(Description description) {
            // create runs on a miss while the monitor is held, so concurrent callers never create
            // two passes for one key.
            return renderPasses.computeIfAbsent(description, this::create);
        }

        public synchronized void destroy() {
            // Every handle get returned before this becomes invalid; the emptied map makes later
            // get calls create fresh passes.
            renderPasses.values().forEach(renderPass -> VK12.vkDestroyRenderPass(device.vkDevice(), renderPass, null));
            renderPasses.clear();
        }

        private long create(Description description) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                int colorCount = description.colors().size();
                // Room for every color plus depth, but only non-null entries are filled and flip
                // trims the rest. For colors [A, null, B] with depth: capacity 4, A takes 0, B
                // takes 1, depth takes 2, attachment count 3.
                VkAttachmentDescription2.Buffer finalAttachments = VkAttachmentDescription2.calloc(colorCount + 1, stack);
                // One reference per color slot, null slots included, so subpass color index i
                // still matches the descriptor's i-th color attachment.
                VkAttachmentReference2.Buffer colorAttachments = VkAttachmentReference2.calloc(colorCount, stack);
                for (Attachment color : description.colors()) {
                    VkAttachmentReference2 reference = colorAttachments.get().sType$Default();
                    if (color == null) {
                        // An unused reference consumes no attachment description, so later
                        // attachments shift down by one.
                        reference.attachment(VK12.VK_ATTACHMENT_UNUSED);
                        continue;
                    }

                    // position() before get() is the index the next description takes, which
                    // equals the number of non-null attachments described so far.
                    reference.attachment(finalAttachments.position())
                            .layout(VK12.VK_IMAGE_LAYOUT_GENERAL)
                            .aspectMask(VK12.VK_IMAGE_ASPECT_COLOR_BIT);
                    describe(finalAttachments.get(), color);
                }

                VkSubpassDescription2.Buffer subpassInfo = VkSubpassDescription2.calloc(1, stack)
                        .sType$Default()
                        .pipelineBindPoint(VK12.VK_PIPELINE_BIND_POINT_GRAPHICS);
                // With no colors the pointer is null; otherwise flip exposes all colorCount
                // references, null slots included.
                subpassInfo.pColorAttachments(colorCount == 0 ? null : colorAttachments.flip()).colorAttachmentCount(colorCount);

                if (description.depth() != null) {
                    // Depth takes the index after the last described color, for example 2 when
                    // colors are [A, null, B].
                    subpassInfo.pDepthStencilAttachment(VkAttachmentReference2.calloc(stack)
                            .sType$Default()
                            .attachment(finalAttachments.position())
                            .layout(VK12.VK_IMAGE_LAYOUT_GENERAL)
                            .aspectMask(VK12.VK_IMAGE_ASPECT_DEPTH_BIT));
                    describe(finalAttachments.get(), description.depth());
                }

                VkRenderPassCreateInfo2 renderPassInfo = VkRenderPassCreateInfo2.calloc(stack)
                        .sType$Default()
                        .pAttachments(finalAttachments.flip())
                        .pSubpasses(subpassInfo);
                LongBuffer pRenderPass = stack.mallocLong(1);
                VulkanUtils.crashIfFailure(device, VK12.vkCreateRenderPass2(device.vkDevice(), renderPassInfo, null, pRenderPass), "Failed to create VkRenderPass");
                return pRenderPass.get(0);
            }
        }

        private static void describe(VkAttachmentDescription2 finalAttachment, Attachment attachment) {
            // Every attachment starts and ends in VK_IMAGE_LAYOUT_GENERAL and is stored, so the
            // pass makes no layout transition and keeps its results; Vulkan requires images to
            // already be in GENERAL when the pass begins.
            finalAttachment.sType$Default()
                    .format(attachment.format())
                    .samples(VK12.VK_SAMPLE_COUNT_1_BIT)
                    .loadOp(attachment.loadOp())
                    .storeOp(VK12.VK_ATTACHMENT_STORE_OP_STORE)
                    .initialLayout(VK12.VK_IMAGE_LAYOUT_GENERAL)
                    .finalLayout(VK12.VK_IMAGE_LAYOUT_GENERAL);
        }

        private record Attachment(int format, int loadOp) {
        }

        /**
         * Record equality over the color list and depth makes this the cache key; a null list
         * entry stands for an unused color slot.
         */
        private record Description(List<@Nullable Attachment> colors, @Nullable Attachment depth) {
        }
    }

    /**
     * Descriptor pools that descriptor sets are allocated from. The sets are never freed individually: {@link #retire} hands the
     * current pool to the encoder, which resets it and returns it to the free list when it runs its queued destroys.
     */
    public static final class DescriptorPools {
        private final VulkanDevice device;
        private final VulkanCommandEncoder encoder;

        /**
         * Pools already reset and ready for reuse; allocate takes from the end of this list.
         */
        private final LongArrayList free = new LongArrayList();

        /**
         * The pool sets are taken from; 0 when none is active, as at construction and right after
         * retire.
         */
        private long current;

        public DescriptorPools(VulkanDevice device, VulkanCommandEncoder encoder) {
            this.device = device;
            this.encoder = encoder;
        }

        /** Allocates one descriptor set from the current pool, switching to a free or new pool when the current one is exhausted. */
        public long allocate(long layout) {
            // With an active pool, try it first; a 0 result means it is exhausted, so it is
            // retired before another is taken.
            if (current != 0L) {
                long set = allocateSet(layout);
                if (set != 0L) return set;
                retire();
            }

            // Reuses the most recently freed pool before creating a new one.
            current = free.isEmpty() ? createPool() : free.removeLong(free.size() - 1);
            long set = allocateSet(layout);
            // A fresh or reset pool should fit at least one set, so failure here is raised as an
            // error rather than looping.
            if (set == 0L) throw new IllegalStateException("Failed to allocate descriptor set from new pool");
            return set;
        }

        /** Gives up the current pool; it is reset and returned to the free list when the encoder runs its queued destroys. */
        public void retire() {
            long pool = current;
            if (pool == 0L) return;
            current = 0L;
            // Sets from this pool may still be bound in recorded commands, so the reset waits for
            // the encoder; the lambda captures the handle so current can be cleared at once.
            encoder.queueForDestroy(() -> {
                // Resetting frees every set allocated from the pool at once.
                VulkanUtils.crashIfFailure(device, VK12.vkResetDescriptorPool(device.vkDevice(), pool, 0), "Failed to reset descriptor pool");
                free.add(pool);
            });
        }

        public void destroy() {
            // The active pool is moved into free so one loop destroys every pool this object still
            // holds.
            if (current != 0L) {
                free.add(current);
                current = 0L;
            }
            free.forEach(pool -> VK12.vkDestroyDescriptorPool(device.vkDevice(), pool, null));
            free.clear();
        }

        private long createPool() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Each pool fits at most 1024 sets and, across them, 4096 uniform buffers, 4096
                // combined image samplers and 128 uniform texel buffers; whichever runs out first
                // makes allocateSet report exhaustion.
                VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(3, stack);
                sizes.get(0).type(VK12.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(4096);
                sizes.get(1).type(VK12.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).descriptorCount(4096);
                sizes.get(2).type(VK12.VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER).descriptorCount(128);

                VkDescriptorPoolCreateInfo createInfo = VkDescriptorPoolCreateInfo.calloc(stack)
                        .sType$Default().maxSets(1024).pPoolSizes(sizes);
                LongBuffer pPool = stack.mallocLong(1);
                VulkanUtils.crashIfFailure(device, VK12.vkCreateDescriptorPool(device.vkDevice(), createInfo, null, pPool), "Failed to allocate descriptor pool");
                return pPool.get(0);
            }
        }

        private long allocateSet(long layout) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Always allocates from current, so allocate sets current before calling this.
                VkDescriptorSetAllocateInfo allocateInfo = VkDescriptorSetAllocateInfo.calloc(stack)
                        .sType$Default().descriptorPool(current).pSetLayouts(stack.longs(layout));

                LongBuffer pSet = stack.mallocLong(1);
                int result = VK12.vkAllocateDescriptorSets(device.vkDevice(), allocateInfo, pSet);
                // Pool exhaustion is reported as 0 so the caller can move on to another pool.
                if (result == VK12.VK_ERROR_OUT_OF_POOL_MEMORY || result == VK12.VK_ERROR_FRAGMENTED_POOL) return 0L;

                // Any failure other than pool exhaustion is passed to crashIfFailure.
                VulkanUtils.crashIfFailure(device, result, "Failed to allocate descriptor set");
                return pSet.get(0);
            }
        }

    }
}
