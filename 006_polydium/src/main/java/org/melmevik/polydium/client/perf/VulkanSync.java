/*
 * Lets the Vulkan code always build synchronization2 structures and still run on devices without
 * that extension. Each entry point calls the KHR synchronization2 command when sync2 is set.
 * Otherwise it rebuilds the same request from Vulkan 1.0 structures on a MemoryStack frame that is
 * popped after the call, which works because Vulkan reads these arguments during the call. On that
 * path 64-bit stage and access masks are narrowed to the 32-bit core types, and a zero stage mask,
 * valid only in synchronization2, becomes a core stage. Timeline semaphore values ride on a
 * VkTimelineSemaphoreSubmitInfo chained to each submit.
 */
package org.melmevik.polydium.client.perf;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferMemoryBarrier;
import org.lwjgl.vulkan.VkBufferMemoryBarrier2;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferSubmitInfo;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageMemoryBarrier2;
import org.lwjgl.vulkan.VkMemoryBarrier;
import org.lwjgl.vulkan.VkMemoryBarrier2;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSemaphoreSubmitInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkSubmitInfo2;
import org.lwjgl.vulkan.VkTimelineSemaphoreSubmitInfo;

public final class VulkanSync {
    /**
     * Read on every call rather than cached, so the chosen path can change between calls; defaults
     * to synchronization2.
     */
    public static boolean sync2 = true;

    private VulkanSync() {
    }

    /**
     * Records a pipeline barrier, translating to synchronization1 when the device lacks
     * synchronization2.
     */
    public static void pipelineBarrier(VkCommandBuffer commandBuffer, VkDependencyInfo info) {
        if (sync2) {
            KHRSynchronization2.vkCmdPipelineBarrier2KHR(commandBuffer, info);
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The core command takes a single source and destination stage mask, so per-barrier
            // masks are ORed: a TRANSFER to FRAGMENT barrier and a COMPUTE to VERTEX one become
            // TRANSFER|COMPUTE to FRAGMENT|VERTEX for both.
            long srcStages = 0;
            long dstStages = 0;
            // Left null when the dependency info has no barriers of that kind, which the core call
            // takes as none.
            VkMemoryBarrier.Buffer memory = null;
            VkBufferMemoryBarrier.Buffer buffers = null;
            VkImageMemoryBarrier.Buffer images = null;
            VkMemoryBarrier2.Buffer memory2 = info.pMemoryBarriers();
            if (memory2 != null) {
                memory = VkMemoryBarrier.calloc(memory2.remaining(), stack);
                for (int i = 0; i < memory2.remaining(); i++) {
                    VkMemoryBarrier2 src = memory2.get(i);
                    srcStages |= src.srcStageMask();
                    dstStages |= src.dstStageMask();
                    // Casting to int keeps the low 32 bits, the width of the core access flags.
                    memory.get(i).sType$Default().srcAccessMask((int) src.srcAccessMask())
                            .dstAccessMask((int) src.dstAccessMask());
                }
            }
            VkBufferMemoryBarrier2.Buffer buffers2 = info.pBufferMemoryBarriers();
            if (buffers2 != null) {
                buffers = VkBufferMemoryBarrier.calloc(buffers2.remaining(), stack);
                for (int i = 0; i < buffers2.remaining(); i++) {
                    VkBufferMemoryBarrier2 src = buffers2.get(i);
                    srcStages |= src.srcStageMask();
                    dstStages |= src.dstStageMask();
                    buffers.get(i).sType$Default().srcAccessMask((int) src.srcAccessMask())
                            .dstAccessMask((int) src.dstAccessMask()).srcQueueFamilyIndex(src.srcQueueFamilyIndex())
                            .dstQueueFamilyIndex(src.dstQueueFamilyIndex()).buffer(src.buffer())
                            .offset(src.offset()).size(src.size());
                }
            }
            VkImageMemoryBarrier2.Buffer images2 = info.pImageMemoryBarriers();
            if (images2 != null) {
                images = VkImageMemoryBarrier.calloc(images2.remaining(), stack);
                for (int i = 0; i < images2.remaining(); i++) {
                    VkImageMemoryBarrier2 src = images2.get(i);
                    srcStages |= src.srcStageMask();
                    dstStages |= src.dstStageMask();
                    // The layout transition, queue families and subresource range carry over
                    // unchanged; only stages and access masks change form.
                    images.get(i).sType$Default().srcAccessMask((int) src.srcAccessMask())
                            .dstAccessMask((int) src.dstAccessMask()).oldLayout(src.oldLayout())
                            .newLayout(src.newLayout()).srcQueueFamilyIndex(src.srcQueueFamilyIndex())
                            .dstQueueFamilyIndex(src.dstQueueFamilyIndex()).image(src.image())
                            .subresourceRange(src.subresourceRange());
                }
            }
            // An empty source side becomes TOP_OF_PIPE and an empty destination side
            // BOTTOM_OF_PIPE, the core stages that wait on and block nothing. Stages above the
            // core 32 bits have no core bit of their own and widen to ALL_COMMANDS.
            VK10.vkCmdPipelineBarrier(commandBuffer, srcStages == 0 ? VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
                    : (srcStages >>> 32) != 0 ? VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT
                    : (int) srcStages, dstStages == 0 ? VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT
                    : (dstStages >>> 32) != 0 ? VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT
                    : (int) dstStages, info.dependencyFlags(), memory, buffers, images);
        }
    }

    /**
     * Writes a timestamp, translating to the core 1.0 command when the device lacks
     * synchronization2.
     */
    public static void writeTimestamp(VkCommandBuffer commandBuffer, long stage, long queryPool, int query) {
        if (sync2) {
            KHRSynchronization2.vkCmdWriteTimestamp2KHR(commandBuffer, stage, queryPool, query);
        } else {
            // A zero stage becomes TOP_OF_PIPE, since the core command needs a real stage bit.
            VK10.vkCmdWriteTimestamp(commandBuffer, stage == 0 ? VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
                    : (int) stage, queryPool, query);
        }
    }

    /**
     * Submits to the queue, translating to synchronization1 queueSubmit when the device lacks
     * synchronization2.
     */
    public static int queueSubmit(VkQueue queue, VkSubmitInfo2.Buffer submits2, long fence) {
        if (sync2) {
            return KHRSynchronization2.vkQueueSubmit2KHR(queue, submits2, fence);
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int count = submits2.remaining();
            VkSubmitInfo.Buffer submits = VkSubmitInfo.calloc(count, stack);
            for (int i = 0; i < count; i++) {
                // Reads from the buffer's current position onward, so a caller may pass a buffer
                // advanced past earlier submits.
                VkSubmitInfo2 src = submits2.get(submits2.position() + i);
                VkSubmitInfo submit = submits.get(i).sType$Default();
                // Chained to every submit even without timeline semaphores; the values given for
                // binary semaphores are ignored.
                VkTimelineSemaphoreSubmitInfo timeline = VkTimelineSemaphoreSubmitInfo.calloc(stack)
                        .sType$Default();
                submit.pNext(timeline);
                VkSemaphoreSubmitInfo.Buffer waits = src.pWaitSemaphoreInfos();
                // A missing wait list yields zero-length buffers and a submit with no waits.
                int waitCount = waits == null ? 0 : waits.remaining();
                LongBuffer waitSemaphores = stack.mallocLong(waitCount);
                LongBuffer waitValues = stack.mallocLong(waitCount);
                IntBuffer waitStages = stack.mallocInt(waitCount);
                for (int j = 0; j < waitCount; j++) {
                    VkSemaphoreSubmitInfo wait = waits.get(j);
                    waitSemaphores.put(j, wait.semaphore());
                    waitValues.put(j, wait.value());
                    // Unlike the barrier translation, each wait keeps its own stage mask, with
                    // zero mapped to TOP_OF_PIPE.
                    waitStages.put(j, wait.stageMask() == 0 ? VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
                            : (int) wait.stageMask());
                }
                submit.waitSemaphoreCount(waitCount);
                submit.pWaitSemaphores(waitSemaphores);
                submit.pWaitDstStageMask(waitStages);
                timeline.waitSemaphoreValueCount(waitCount);
                timeline.pWaitSemaphoreValues(waitValues);
                VkCommandBufferSubmitInfo.Buffer buffers = src.pCommandBufferInfos();
                int bufferCount = buffers == null ? 0 : buffers.remaining();
                PointerBuffer commandBuffers = stack.mallocPointer(bufferCount);
                for (int j = 0; j < bufferCount; j++) {
                    // Command buffers are copied by handle, in the same order.
                    commandBuffers.put(j, buffers.get(j).commandBuffer());
                }
                submit.pCommandBuffers(commandBuffers);
                VkSemaphoreSubmitInfo.Buffer signals = src.pSignalSemaphoreInfos();
                int signalCount = signals == null ? 0 : signals.remaining();
                // Signal operations carry no stage mask in the core struct, so only semaphore and
                // value are copied.
                LongBuffer signalSemaphores = stack.mallocLong(signalCount);
                LongBuffer signalValues = stack.mallocLong(signalCount);
                for (int j = 0; j < signalCount; j++) {
                    VkSemaphoreSubmitInfo signal = signals.get(j);
                    signalSemaphores.put(j, signal.semaphore());
                    signalValues.put(j, signal.value());
                }
                submit.pSignalSemaphores(signalSemaphores);
                timeline.signalSemaphoreValueCount(signalCount);
                timeline.pSignalSemaphoreValues(signalValues);
            }
            // Returns the core VkResult, just as the synchronization2 path returns its own.
            return VK10.vkQueueSubmit(queue, submits, fence);
        }
    }
}
