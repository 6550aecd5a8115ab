/*
 * Supplies the device, renderer, synchronization and memory types that an async particles renderer
 * calls, all backed by VulkanDevice.active. Frame numbers and in-flight fences are both submit
 * indices taken from a command encoder, and waitFence blocks on those indices. A buffer's
 * lifecycle is: MemoryManager.createBuffer fills a Buffer's handle, allocation and size,
 * VkGpuBuffer.from wraps it, and close queues it on the encoder for deferred destruction.
 * createBuffer must run before from, because the wrapper reads the id and size at construction.
 */
package org.melmevik.polydium.vulkan;

import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.melmevik.polydium.client.perf.PresentThread;
import org.melmevik.polydium.vulkan.compat.VkMappedView;

/**
 * Vulkan-backed stand-ins for the types an async particles renderer expects:
 * device access, renderer frame accounting, fence waits and VMA buffers.
 **/
public final class AsyncParticlesVulkan {

    private AsyncParticlesVulkan() {
    }

    // ============ Vulkan namespace =================

    public static final class Vulkan {
        public static VkDevice getVkDevice() {
            return VulkanDevice.active.vkDevice();
        }
        /**
         * Draining the present thread first keeps it from submitting work while the device is
         * idled.
         */
        public static void waitIdle() {
            // Drain the present thread before idling the device.
            PresentThread.drain();
            VK10.vkDeviceWaitIdle(VulkanDevice.active.vkDevice());
        }
    }

    public static final class DeviceManager {
        /**
         * The field is captured once at class initialization, so VulkanDevice.active must already
         * be set on first access, and later device changes are not reflected.
         */
        public static VkDevice vkDevice = VulkanDevice.active.vkDevice();
    }

    /**
     * Every caller asks the active device for an encoder at call time.
     */
    private static VulkanCommandEncoder encoder() {
        return VulkanDevice.active.createCommandEncoder();
    }

    // ============ Renderer =========================

    public interface MainPass {
        void rebindMainTarget();
    }

    /** Frame and fence getters, backed by the encoder's submit indices. */
    public interface RendererAddon {
        long asyncparticles$getActualFrame();
        long asyncparticles$getInFlightFence(long frame);
    }

    public static final class Renderer implements MainPass, RendererAddon {
        private static final Renderer INSTANCE = new Renderer();
        public static Renderer getInstance() { return INSTANCE; }

        /**
         * The value is fixed at 2 and is not read from the device.
         */
        public static int getFramesNum() { return 2; }
        public MainPass getMainPass() { return this; }
        public void endRenderPass() { }
        public static boolean isRecording() { return true; }
        public static VkCommandBuffer getCommandBuffer() {
            return encoder().commandBuffer();
        }
        public void rebindMainTarget() { }

        /**
         * The current submit index stands in for the frame number, so it pairs with
         * getInFlightFence below.
         */
        @Override public long asyncparticles$getActualFrame() { return encoder().currentSubmitIndex(); }

        // The submit index doubles as the fence handle.
        @Override public long asyncparticles$getInFlightFence(long frame) { return frame; }
    }

    public static final class Synchronization {
        public static void waitFence(long submitIndex) {
            // Bounded wait (5 s); throws on timeout.
            if (!encoder().awaitSubmitCompletion(submitIndex, 5_000_000_000L)) {
                // The exception message carries the submit index that failed to complete within
                // the bound.
                throw new IllegalStateException(
                    "Timeout waiting for GPU particle slot submit: " + submitIndex);
            }
        }
    }

    // ============ MemoryManager ====================

    public static final class MemoryType {
    }

    public static final class MemoryTypes {
        public static MemoryType GPU_MEM = new MemoryType();
    }

    /**
     * Holder for a VMA-allocated buffer handle, its allocation and size.
     */
    public static final class Buffer {
        long id;
        long allocation;
        long size;

        /**
         * Every argument is ignored, and id, allocation and size stay 0 until createBuffer fills
         * them.
         */
        public Buffer(String name, int usage, MemoryType type) { }
        public long getId() {
            return id;
        }
    }

    /**
     * Allocates GPU buffers through VMA; callers free them through {@link VkGpuBuffer#close()}.
     */
    public static final class MemoryManager {
        private static final MemoryManager INSTANCE = new MemoryManager();
        public static MemoryManager getInstance() {
            return INSTANCE;
        }

        /**
         * The memory is GPU-only and exclusively owned, and memoryProperties only expresses a
         * preference that VMA may or may not satisfy.
         */
        public void createBuffer(Buffer buffer, long size, int usage, int memoryProperties) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkBufferCreateInfo bufferInfo = VkBufferCreateInfo.calloc(stack)
                    .sType$Default()
                    .size(size)
                    .usage(usage)
                    .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE);

                VmaAllocationCreateInfo allocationInfo = VmaAllocationCreateInfo.calloc(stack)
                    .usage(Vma.VMA_MEMORY_USAGE_GPU_ONLY)
                    .preferredFlags(memoryProperties);

                // The zero-initialised out-parameters receive the handles from vmaCreateBuffer.
                LongBuffer bufferPointer = stack.callocLong(1);
                PointerBuffer allocationPointer = stack.callocPointer(1);

                int result = Vma.vmaCreateBuffer(VulkanDevice.active.vma(), bufferInfo, allocationInfo, bufferPointer, allocationPointer, null);
                // A failure throws before the Buffer is touched, so its fields keep their earlier
                // values.
                if (result != VK10.VK_SUCCESS) {
                    throw new IllegalStateException("vmaCreateBuffer failed for GPU particle buffer: " + result);
                }

                buffer.id = bufferPointer.get(0);
                buffer.allocation = allocationPointer.get(0);
                buffer.size = size;
            }
        }
    }

    // ============ interop buffer ================

    /**
     * A GpuBuffer view over a {@link Buffer}.
     */
    public static final class VkGpuBuffer extends VulkanGpuBuffer {
        private final Buffer buffer;
        private boolean closed;

        private VkGpuBuffer(Buffer buffer) {
            // The handle and size are read from the Buffer here, so a Buffer that never went
            // through createBuffer passes 0 for both.
            super(buffer.id, 32, buffer.size);
            this.buffer = buffer;
        }

        public static VkGpuBuffer from(Buffer buffer) {
            return new VkGpuBuffer(buffer);
        }

        public Buffer getBuffer() {
            return buffer;
        }

        /**
         * The buffer is freed immediately through VMA with the handle held by the superclass, and
         * this call does not check the closed flag.
         */
        public void destroy() {
            Vma.vmaDestroyBuffer(VulkanDevice.active.vma(), vkBuffer(), buffer.allocation);
        }

        public boolean isClosed() {
            return closed;
        }

        /**
         * Hands the buffer to {@link VulkanCommandEncoder#queueForDestroy} instead
         * of freeing it immediately.
         */
        public void close() {
            // The flag makes close idempotent, so closing twice queues the buffer for destruction
            // only once.
            if (!closed) {
                closed = true;
                encoder().queueForDestroy(this);
            }
        }

        public VkMappedView map(long offset, long length, boolean read, boolean write) {
            // Mapping always throws.
            throw new UnsupportedOperationException();
        }
    }
}
