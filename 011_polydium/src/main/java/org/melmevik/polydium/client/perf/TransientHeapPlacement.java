package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Collections;
import java.util.Set;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkMemoryType;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;

/**
 * Maps Vulkan memory types to their heaps and tells whether a memory type lies outside the preferred heap.
 *
 * <ul>
 *   <li>{@code gpuHeap} is the largest device-local heap.
 *   <li>{@code cpuHeap} is the device heap when device memory is used for staging, otherwise the heap of the first
 *   host-visible, host-coherent memory type that is not device-local.
 * </ul>
 */
public final class TransientHeapPlacement {
    public static final Set<Object> SUBOPTIMAL = Collections.synchronizedSet(new ReferenceOpenHashSet<>());

    private static final int HOST_VISIBLE_COHERENT =
        VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT;

    private final int[] typeToHeap = new int[32];
    private final int cpuHeap;
    private final int gpuHeap;

    public TransientHeapPlacement(VkPhysicalDevice physicalDevice, boolean deviceMemoryForStaging) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceMemoryProperties properties = VkPhysicalDeviceMemoryProperties.calloc(stack);
            VK10.vkGetPhysicalDeviceMemoryProperties(physicalDevice, properties);

            // Biggest device-local heap.
            int gpuHeap = -1;
            long maxDeviceLocalSize = -1L;
            for (int heap = 0; heap < properties.memoryHeapCount(); heap++) {
                if ((properties.memoryHeaps(heap).flags() & VK10.VK_MEMORY_HEAP_DEVICE_LOCAL_BIT) != 0 &&
                    properties.memoryHeaps(heap).size() >= maxDeviceLocalSize) {
                    gpuHeap = heap;
                    maxDeviceLocalSize = properties.memoryHeaps(heap).size();
                }
            }

            int cpuHeap = deviceMemoryForStaging ? gpuHeap : -1;
            for (int type = 0; type < properties.memoryTypeCount(); type++) {
                VkMemoryType entry = properties.memoryTypes(type);
                this.typeToHeap[type] = entry.heapIndex();
                if (cpuHeap == -1 && (entry.propertyFlags() & HOST_VISIBLE_COHERENT) == HOST_VISIBLE_COHERENT &&
                    (properties.memoryHeaps(entry.heapIndex()).flags() & VK10.VK_MEMORY_HEAP_DEVICE_LOCAL_BIT) == 0) {
                    cpuHeap = entry.heapIndex();
                }
            }

            this.cpuHeap = cpuHeap;
            this.gpuHeap = gpuHeap;
        }
    }

    public boolean suboptimal(int memoryType, boolean hostStaging) {
        int preferred = hostStaging ? this.cpuHeap : this.gpuHeap;
        return preferred != -1 && this.typeToHeap[memoryType] != preferred;
    }
}
