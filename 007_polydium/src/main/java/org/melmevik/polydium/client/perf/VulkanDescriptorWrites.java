/*
 * Fills Vulkan descriptor-write structs in native memory taken from a caller's MemoryStack and
 * pushes them through the push-descriptor extension. A caller allocates an array with writes and
 * prepares each slot with write. It then sets the slot's kind with uniformBuffer, imageSampler or
 * texelBuffer, and finally calls push with the number of filled slots. The writes hold only
 * addresses of info structs allocated on that same stack, so the caller must keep the stack frame
 * until push returns. Texel buffers reuse a view from a per-buffer cache when one exists;
 * otherwise a new view is created.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferViewCreateInfo;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

// Raw VkWriteDescriptorSet filling on the stack for the push-descriptor path.
public final class VulkanDescriptorWrites {
    /**
     * Every combined image sampler is described with this layout, so sampled images must be in it
     * when the pushed set is used.
     */
    private static final int IMAGE_LAYOUT = VK10.VK_IMAGE_LAYOUT_GENERAL;

    private VulkanDescriptorWrites() {
    }

    public static long writes(MemoryStack stack, int max) {
        // ncalloc zero-fills, so pNext, dstSet and dstArrayElement stay zero, and the info
        // pointers a slot does not use stay null.
        return stack.ncalloc(VkWriteDescriptorSet.ALIGNOF, max, VkWriteDescriptorSet.SIZEOF);
    }

    public static long write(long writes, int index) {
        // The slot address is base plus index times the struct size, so index 2 starts 2 * SIZEOF
        // bytes in. The index also becomes the binding, so slot order must match the shader's
        // binding numbers, and index must stay below the max given to writes.
        long write = writes + (long) index * VkWriteDescriptorSet.SIZEOF;
        VkWriteDescriptorSet.nsType(write, VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET);
        VkWriteDescriptorSet.ndstBinding(write, index);
        VkWriteDescriptorSet.ndescriptorCount(write, 1);
        return write;
    }

    public static void uniformBuffer(MemoryStack stack, long write, GpuBufferSlice slice) {
        // The write keeps only this struct's address, so the stack must not be popped before push.
        long bufferInfo = stack.ncalloc(VkDescriptorBufferInfo.ALIGNOF, 1, VkDescriptorBufferInfo.SIZEOF);
        VkDescriptorBufferInfo.nbuffer(bufferInfo, ((VulkanGpuBuffer) slice.buffer()).vkBuffer());
        VkDescriptorBufferInfo.noffset(bufferInfo, slice.offset());
        VkDescriptorBufferInfo.nrange(bufferInfo, slice.length());

        VkWriteDescriptorSet.ndescriptorType(write, VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER);
        MemoryUtil.memPutAddress(write + VkWriteDescriptorSet.PBUFFERINFO, bufferInfo);
    }

    public static void imageSampler(MemoryStack stack, long write, long sampler, long imageView) {
        long imageInfo = stack.ncalloc(VkDescriptorImageInfo.ALIGNOF, 1, VkDescriptorImageInfo.SIZEOF);
        VkDescriptorImageInfo.nsampler(imageInfo, sampler);
        VkDescriptorImageInfo.nimageView(imageInfo, imageView);
        VkDescriptorImageInfo.nimageLayout(imageInfo, IMAGE_LAYOUT);

        VkWriteDescriptorSet.ndescriptorType(write, VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER);
        MemoryUtil.memPutAddress(write + VkWriteDescriptorSet.PIMAGEINFO, imageInfo);
    }

    public static void texelBuffer(MemoryStack stack, long write, GpuBufferSlice slice, int format, VulkanDevice device, VulkanCommandEncoder owner) {
        // The write takes a pointer to an array of views, so the single handle gets its own stack
        // slot rather than being stored in the write.
        long bufferView = stack.ncalloc(Long.BYTES, 1, Long.BYTES);
        MemoryUtil.memPutLong(bufferView, texelView(stack, slice, format, device, owner));

        VkWriteDescriptorSet.ndescriptorType(write, VK10.VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER);
        MemoryUtil.memPutAddress(write + VkWriteDescriptorSet.PTEXELBUFFERVIEW, bufferView);
    }

    public static void push(VkCommandBuffer commandBuffer, long pipelineLayout, int writeCount, long writes) {
        // Always targets set 0 at the graphics bind point, reading writeCount consecutive slots
        // from the start of writes.
        KHRPushDescriptor.nvkCmdPushDescriptorSetKHR(commandBuffer, VK10.VK_PIPELINE_BIND_POINT_GRAPHICS, pipelineLayout, 0, writeCount, writes);
    }

    // Reuses a view cached on a live direct buffer; otherwise creates one, and queues it for
    // destruction when the cache does not keep it.
    /** Whether the view is closed, so no descriptor may sample it. */
    public static boolean closed(com.mojang.renderpearl.api.textures.GpuTextureView view) {
        return view.isClosed();
    }

    private static long texelView(MemoryStack stack, GpuBufferSlice slice, int format, VulkanDevice device, VulkanCommandEncoder owner) {
        VulkanGpuBuffer buffer = (VulkanGpuBuffer) slice.buffer();
        // Only a live Direct buffer that also implements TexelViewCache supplies a cache. Any
        // other buffer leaves views null, and every call then creates a new view.
        TexelViewCache.Views views = buffer instanceof VulkanGpuBuffer.Direct
            && !buffer.isClosed()
            && buffer instanceof TexelViewCache provider
            ? provider.polydium$texelViews() : null;

        if (views != null) {
            // VK_NULL_HANDLE means no cached view matches this offset, length and format.
            long found = views.find(slice.offset(), slice.length(), format);
            if (found != VK10.VK_NULL_HANDLE) {
                // owned by the cache, never destroyed here
                return found;
            }
        }

        long created;
        // A nested frame frees the create info and output slot on return while keeping the
        // caller's earlier allocations.
        try (MemoryStack frame = stack.push()) {
            long createInfo = frame.ncalloc(VkBufferViewCreateInfo.ALIGNOF, 1, VkBufferViewCreateInfo.SIZEOF);
            long pBufferView = frame.ncalloc(Long.BYTES, 1, Long.BYTES);
            VkBufferViewCreateInfo.nsType(createInfo, VK10.VK_STRUCTURE_TYPE_BUFFER_VIEW_CREATE_INFO);
            VkBufferViewCreateInfo.nbuffer(createInfo, buffer.vkBuffer());
            VkBufferViewCreateInfo.noffset(createInfo, slice.offset());
            VkBufferViewCreateInfo.nrange(createInfo, slice.length());
            VkBufferViewCreateInfo.nformat(createInfo, format);
            // A failed result goes to crashIfFailure, and the handle is read only after that
            // check.
            VulkanUtils.crashIfFailure(device, VK10.nvkCreateBufferView(device.vkDevice(), createInfo, VK10.VK_NULL_HANDLE, pBufferView), "Couldn't create buffer view for texel buffer");
            created = MemoryUtil.memGetLong(pBufferView);
        }

        // A view accepted by store is returned without queuing destruction, the same as a found
        // one.
        if (views != null && views.store(slice.offset(), slice.length(), format, created)) {
            return created;
        }

        // not kept by the cache: queued for destruction
        owner.queueForDestroy(() -> VK10.vkDestroyBufferView(device.vkDevice(), created, null));
        return created;
    }
}
