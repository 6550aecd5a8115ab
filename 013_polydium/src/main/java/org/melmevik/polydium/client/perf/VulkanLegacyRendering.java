/*
 * Begins and ends Vulkan render passes through classic VkRenderPass and VkFramebuffer objects
 * rather than dynamic rendering. beginRenderPass collects image views and clear values from a
 * RenderPassDescriptor, takes a VkRenderPass from the device's RenderPassCache, builds a one-use
 * framebuffer, and records the begin. endRendering must be paired with whichever begin path the
 * device's dynamic-rendering flag selects. RenderPassCache keys render passes by attachment
 * formats and load ops, so pipelines and passes with the same layout share one handle.
 * DescriptorPools hands out descriptor sets, retiring exhausted pools to be reset through the
 * encoder's destroy queue.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanConst;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanUtils;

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

import static org.lwjgl.vulkan.VK12.*;

/**
 * Render-pass based fallback for Vulkan devices that do not use dynamic rendering.
 *
 * <p>Render passes are cached per attachment description; a framebuffer is created for each begin and queued for
 * destruction on the encoder.
 */
public final class VulkanLegacyRendering {
    /** Set through the <code>polydium.vulkan.legacyRenderPasses</code> system property. */
    public static final boolean FORCE = Boolean.getBoolean("polydium.vulkan.legacyRenderPasses");

    private VulkanLegacyRendering() {}

    /** Begins a render pass for <code>descriptor</code> at <code>renderArea</code>; its framebuffer is destroyed through the encoder's destroy queue */
    public static void beginRenderPass(VulkanDevice device, VulkanCommandEncoder encoder, VkCommandBuffer commandBuffer, RenderPassDescriptor descriptor, VkRect2D renderArea) {
        // Every Vulkan struct here is stack-allocated and released when the try block closes, so
        // vkCmdBeginRenderPass2 must be recorded inside it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            List<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> colors = descriptor.colorAttachments();
            RenderPassDescriptor.Attachment<OptionalDouble> depth = descriptor.depthAttachment();

            // Both buffers are sized for every color slot plus depth, and flip later trims them to
            // what was put. For colors [A, null] with depth, 3 slots are allocated, A and depth
            // are put, and the limit becomes 2.
            LongBuffer views = stack.mallocLong(colors.size() + 1);
            VkClearValue.Buffer clearValues = VkClearValue.calloc(colors.size() + 1, stack);
            // Views and clear values must follow the attachment numbering of
            // RenderPassCache.create, which skips null color slots and puts depth last.
            for (RenderPassDescriptor.@Nullable Attachment<Optional<Vector4fc>> color : colors) {
                // unused color slots take neither an image view nor a clear value
                if (color != null) {
                    views.put(((VulkanGpuTextureView) color.textureView()).vkImageView());
                    VkClearValue clearValue = clearValues.get();
                    // Without a clear value the zeroed entry stays in place to keep indices
                    // aligned. Its attachment then uses the load op, and Vulkan ignores clear
                    // values for attachments that do not clear.
                    color.clearValue().ifPresent(value -> VulkanUtils.putArgb(clearValue.color(), value));
                }
            }
            if (depth != null) {
                views.put(((VulkanGpuTextureView) depth.textureView()).vkImageView());
                VkClearValue clearValue = clearValues.get();
                // OptionalDouble holds a double but the depth clear value is a float, hence the
                // narrowing cast.
                depth.clearValue().ifPresent(value -> clearValue.depthStencil().depth((float) value));
            }

            // the render pass comes from the device's cache; the framebuffer is created for this pass only
            long renderPass = ((Device) device).polydium$renderPassCache().get(descriptor);
            // The framebuffer size comes from the descriptor's output size, not from renderArea,
            // which only bounds the region drawn.
            VkFramebufferCreateInfo framebufferInfo = VkFramebufferCreateInfo.calloc(stack)
                .sType$Default()
                .renderPass(renderPass)
                .pAttachments(views.flip())
                .width(VulkanDeferral.outputWidth(descriptor))
                .height(VulkanDeferral.outputHeight(descriptor))
                .layers(1);

            LongBuffer pointer = stack.mallocLong(1);
            VulkanUtils.crashIfFailure(device, vkCreateFramebuffer(device.vkDevice(), framebufferInfo, null, pointer), "Failed to create VkFramebuffer");
            long framebuffer = pointer.get(0);
            // The framebuffer is still referenced by the recorded commands, so its destruction is
            // deferred to the encoder's queue rather than done when the pass ends.
            encoder.queueForDestroy(() -> vkDestroyFramebuffer(device.vkDevice(), framebuffer, null));

            VkRenderPassBeginInfo beginInfo = VkRenderPassBeginInfo.calloc(stack)
                .sType$Default()
                .renderPass(renderPass)
                .framebuffer(framebuffer)
                .renderArea(renderArea)
                .pClearValues(clearValues.flip());
            // Inline contents mean the subpass commands are recorded directly into this command
            // buffer, not into secondary buffers.
            vkCmdBeginRenderPass2(commandBuffer, beginInfo, VkSubpassBeginInfo.calloc(stack).sType$Default().contents(VK12.VK_SUBPASS_CONTENTS_INLINE));
        }
    }

    public static void endRenderPass(VkCommandBuffer commandBuffer) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            vkCmdEndRenderPass2(commandBuffer, VkSubpassEndInfo.calloc(stack).sType$Default());
        }
    }

    /** Ends dynamic rendering when the device uses it, otherwise the legacy render pass */
    public static void endRendering(VulkanDevice device, VkCommandBuffer commandBuffer) {
        // The flag must match the path used to begin rendering, because each end call only closes
        // its own kind of begin.
        if (((Device) device).polydium$dynamicRendering()) KHRDynamicRendering.vkCmdEndRenderingKHR(commandBuffer);
        else endRenderPass(commandBuffer);
    }

    /** Extra state read from a {@link VulkanDevice} */
    public interface Device {
        RenderPassCache polydium$renderPassCache();
        boolean polydium$pushDescriptors();
        boolean polydium$dynamicRendering();
    }

    public interface Encoder {
        /** Allocates a descriptor set with the given layout */
        long polydium$allocateDescriptorSet(long setLayout);
    }

    public interface Pipeline {
        /** The layout of the pipeline's descriptor set */
        long polydium$descriptorSetLayout();
    }

    /** Materializes and caches compatible raw render passes keyed by their structural attachment description */
    public static final class RenderPassCache {
        private final VulkanDevice device;
        /**
         * Description and Attachment are records, so two descriptions with equal format and
         * load-op lists map to the same cached handle.
         */
        private final Object2LongOpenHashMap<Description> renderPasses = new Object2LongOpenHashMap<>();

        public RenderPassCache(VulkanDevice device) {
            this.device = device;
        }

        /** Render pass matching the attachment formats of a pipeline's rendering create info; every attachment uses the load op */
        public long get(VkPipelineRenderingCreateInfoKHR renderingInfo) {
            IntBuffer formats = renderingInfo.pColorAttachmentFormats();
            List<@Nullable Attachment> colors = new ArrayList<>(renderingInfo.colorAttachmentCount());
            for (int i = 0; i < renderingInfo.colorAttachmentCount(); i++) {
                int format = formats.get(i);
                // An undefined format marks an unused slot and becomes null, just as a null color
                // attachment does in the descriptor overload. create turns it into
                // VK_ATTACHMENT_UNUSED.
                colors.add(format == VK_FORMAT_UNDEFINED ? null : new Attachment(format, VK_ATTACHMENT_LOAD_OP_LOAD));
            }
            int depthFormat = renderingInfo.depthAttachmentFormat();
            // Every attachment uses the load op here, whereas descriptor passes may clear. Vulkan
            // render-pass compatibility ignores load ops, so a pipeline built against this pass
            // can draw inside a clearing one.
            return get(new Description(colors, depthFormat == VK_FORMAT_UNDEFINED ? null : new Attachment(depthFormat, VK_ATTACHMENT_LOAD_OP_LOAD)));
        }

        public long get(RenderPassDescriptor descriptor) {
            List<@Nullable Attachment> colors = new ArrayList<>(descriptor.colorAttachments().size());
            for (RenderPassDescriptor.@Nullable Attachment<Optional<Vector4fc>> color : descriptor.colorAttachments()) {
                // The clear op is chosen exactly when a clear value is present, the same test
                // beginRenderPass uses when filling clear values.
                colors.add(color == null ? null : attachment(color.textureView(), color.clearValue().isPresent()));
            }
            RenderPassDescriptor.@Nullable Attachment<OptionalDouble> depth = descriptor.depthAttachment();
            return get(new Description(colors, depth == null ? null : attachment(depth.textureView(), depth.clearValue().isPresent())));
        }

        private static Attachment attachment(GpuTextureView view, boolean clear) {
            return new Attachment(VulkanConst.toVk(view.texture().getFormat()), clear ? VK_ATTACHMENT_LOAD_OP_CLEAR : VK_ATTACHMENT_LOAD_OP_LOAD);
        }

        /**
         * Both get and destroy synchronize on the cache, so create runs under the lock and a
         * description is never built twice concurrently.
         */
        private synchronized long get(Description description) {
            return renderPasses.computeIfAbsent(description, this::create);
        }

        /**
         * Destroys every cached pass and empties the map. Later get calls create fresh passes, so
         * none of the old handles may still be in use.
         */
        public synchronized void destroy() {
            renderPasses.values().forEach(renderPass -> vkDestroyRenderPass(device.vkDevice(), renderPass, null));
            renderPasses.clear();
        }

        private long create(Description description) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                int colorCount = description.colors().size();
                // Attachment descriptions advance only for non-null colors, so indices stay dense.
                // For colors [A, null, B] with depth, the references are 0, UNUSED and 1, depth is
                // 2, and three descriptions are written.
                VkAttachmentDescription2.Buffer attachments = VkAttachmentDescription2.calloc(colorCount + 1, stack);
                VkAttachmentReference2.Buffer colorReferences = VkAttachmentReference2.calloc(colorCount, stack);
                for (@Nullable Attachment color : description.colors()) {
                    // Every color slot gets a reference, null ones included, so
                    // colorAttachmentCount equals the slot count and fragment output locations
                    // keep their positions.
                    VkAttachmentReference2 reference = colorReferences.get().sType$Default();
                    if (color == null) {
                        reference.attachment(VK_ATTACHMENT_UNUSED);
                        continue;
                    }
                    reference
                        .attachment(attachments.position())
                        .layout(VK_IMAGE_LAYOUT_GENERAL)
                        .aspectMask(VK_IMAGE_ASPECT_COLOR_BIT);
                    describe(attachments.get(), color);
                }

                VkSubpassDescription2.Buffer subpass = VkSubpassDescription2.calloc(1, stack)
                    .sType$Default()
                    .pipelineBindPoint(VK_PIPELINE_BIND_POINT_GRAPHICS);
                // With no color slots the pointer is left null, and the count of zero keeps the
                // struct consistent.
                subpass.pColorAttachments(colorCount == 0 ? null : colorReferences.flip()).colorAttachmentCount(colorCount);
                if (description.depth() != null) {
                    // The depth index is read from attachments.position() before describe advances
                    // it, so depth always takes the last index.
                    subpass.pDepthStencilAttachment(VkAttachmentReference2.calloc(stack)
                        .sType$Default()
                        .attachment(attachments.position())
                        .layout(VK_IMAGE_LAYOUT_GENERAL)
                        .aspectMask(VK_IMAGE_ASPECT_DEPTH_BIT));
                    describe(attachments.get(), description.depth());
                }

                VkRenderPassCreateInfo2 createInfo = VkRenderPassCreateInfo2.calloc(stack)
                    .sType$Default()
                    .pAttachments(attachments.flip())
                    .pSubpasses(subpass);
                LongBuffer pointer = stack.mallocLong(1);
                VulkanUtils.crashIfFailure(device, vkCreateRenderPass2(device.vkDevice(), createInfo, null, pointer), "Failed to create VkRenderPass");
                return pointer.get(0);
            }
        }

        private static void describe(VkAttachmentDescription2 attachment, Attachment description) {
            // General layout both before and after means the pass itself performs no layout
            // transitions. Store always keeps results for later passes.
            attachment
                .sType$Default()
                .format(description.format())
                .samples(VK_SAMPLE_COUNT_1_BIT)
                .loadOp(description.loadOp())
                .storeOp(VK_ATTACHMENT_STORE_OP_STORE)
                .initialLayout(VK_IMAGE_LAYOUT_GENERAL)
                .finalLayout(VK_IMAGE_LAYOUT_GENERAL);
        }

        private record Attachment(int format, int loadOp) { }

        private record Description(List<@Nullable Attachment> colors, @Nullable Attachment depth) { }
    }

    /** Descriptor pools that are allocated from until exhausted, then reset through the encoder's destroy queue and reused */
    public static final class DescriptorPools {
        private final VulkanDevice device;
        private final VulkanCommandEncoder encoder;
        /**
         * Holds pools that have already been reset and can be allocated from again. retire fills
         * it only once the destroy queue runs.
         */
        private final LongArrayList free = new LongArrayList();
        /**
         * VK_NULL_HANDLE means no pool is active, as before the first allocation or right after
         * retire.
         */
        private long current;

        public DescriptorPools(VulkanDevice device, VulkanCommandEncoder encoder) {
            this.device = device;
            this.encoder = encoder;
        }

        /** Allocates one set from the current pool, switching to a free or new pool when it is exhausted */
        public long allocate(long setLayout) {
            if (current != VK_NULL_HANDLE) {
                long set = allocateSet(setLayout);
                if (set != VK_NULL_HANDLE) return set;
                // A failed allocation from the current pool means it is exhausted or fragmented,
                // so it is retired and another pool takes over.
                retire();
            }
            // The most recently freed pool is reused first. A new pool is created only when none
            // has been returned yet.
            current = free.isEmpty() ? createPool() : free.removeLong(free.size() - 1);
            long set = allocateSet(setLayout);
            // A fresh or newly reset pool that cannot fit even one set of this layout would fail
            // again on every retry, so this case is fatal.
            if (set == VK_NULL_HANDLE) throw new IllegalStateException("Failed to allocate descriptor set from new pool");
            return set;
        }

        /** Queues the current pool to be reset and returned to the free list when the encoder runs its destroy queue */
        public void retire() {
            long pool = current;
            if (pool == VK_NULL_HANDLE) return;
            current = VK_NULL_HANDLE;
            // Sets from this pool may still be referenced by submitted commands, so the reset,
            // which frees all its sets at once, waits for the encoder's destroy queue.
            encoder.queueForDestroy(() -> {
                VulkanUtils.crashIfFailure(device, vkResetDescriptorPool(device.vkDevice(), pool, 0), "Failed to reset descriptor pool");
                free.add(pool);
            });
        }

        public void destroy() {
            // The active pool joins the free list so it is destroyed along with the reset pools.
            if (current != VK_NULL_HANDLE) {
                free.add(current);
                current = VK_NULL_HANDLE;
            }
            free.forEach(pool -> vkDestroyDescriptorPool(device.vkDevice(), pool, null));
            free.clear();
        }

        private long createPool() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(3, stack);
                // Pools of these sizes serve only these three descriptor types. Allocating beyond
                // the counts or maxSets yields an out-of-pool result, which allocate treats as
                // exhaustion.
                sizes.get(0).type(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(4096);
                sizes.get(1).type(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).descriptorCount(4096);
                sizes.get(2).type(VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER).descriptorCount(128);
                VkDescriptorPoolCreateInfo createInfo = VkDescriptorPoolCreateInfo.calloc(stack)
                    .sType$Default()
                    .maxSets(1024)
                    .pPoolSizes(sizes);
                LongBuffer pointer = stack.mallocLong(1);
                VulkanUtils.crashIfFailure(device, vkCreateDescriptorPool(device.vkDevice(), createInfo, null, pointer), "Failed to allocate descriptor pool");
                return pointer.get(0);
            }
        }

        /** Returns a null handle rather than crashing on pool exhaustion so the caller may switch pools; any other failure is still fatal */
        private long allocateSet(long setLayout) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkDescriptorSetAllocateInfo allocateInfo = VkDescriptorSetAllocateInfo.calloc(stack)
                    .sType$Default()
                    .descriptorPool(current)
                    .pSetLayouts(stack.longs(setLayout));
                LongBuffer pointer = stack.mallocLong(1);
                int result = vkAllocateDescriptorSets(device.vkDevice(), allocateInfo, pointer);
                // Both results mean this pool cannot serve the request, though another pool might.
                // Any other error reaches crashIfFailure.
                if (result == VK_ERROR_OUT_OF_POOL_MEMORY || result == VK_ERROR_FRAGMENTED_POOL) return VK_NULL_HANDLE;
                VulkanUtils.crashIfFailure(device, result, "Failed to allocate descriptor set");
                return pointer.get(0);
            }
        }
    }
}
