/*
 * Reads the Vulkan memory properties of a physical device once, in the constructor. It keeps a
 * table from memory type to heap and the two heaps expected for staging and device allocations,
 * and suboptimal compares an allocation's memory type against the heap for its side. SUBOPTIMAL is
 * a shared, synchronized identity set that nothing in this class writes to.
 */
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
 * Per-memory-type heap table used to check whether an allocation landed on the heap expected
 * for its side: the host-visible staging heap or the largest device-local heap.
 */
public final class TransientHeapPlacement {
	/**
	 * Objects recorded as placed on a suboptimal heap; shared between threads.
	 */
	public static final Set<Object> SUBOPTIMAL = Collections.synchronizedSet(new ReferenceOpenHashSet<>());
	/**
	 * A memory type qualifies for staging only when both bits are set, so the mask is compared for
	 * equality.
	 */
	private static final int HOST_VISIBLE_COHERENT =
		VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT;

	/** Heap index of each memory type. */
	private final int[] typeToHeap = new int[VK10.VK_MAX_MEMORY_TYPES];
	/** The staging heap: the GPU heap when device memory is used for staging, otherwise the first
	 *  non-device-local heap with a host-visible coherent type, or -1 when absent. */
	private final int cpuHeap;
	/** The largest device-local heap, or -1 when absent. */
	private final int gpuHeap;

	public TransientHeapPlacement(VkPhysicalDevice physicalDevice, boolean deviceMemoryForStaging) {
		// The properties struct lives on the memory stack and is released when the block exits;
		// only copied ints outlive it.
		try (MemoryStack memoryStack = MemoryStack.stackPush()) {
			VkPhysicalDeviceMemoryProperties memoryProperties = VkPhysicalDeviceMemoryProperties.calloc(memoryStack);
			VK10.vkGetPhysicalDeviceMemoryProperties(physicalDevice, memoryProperties);

			long biggest = -1;
			int gpuHeap = -1;
			for (int index = 0; index < memoryProperties.memoryHeapCount(); index++) {
				// Using >= means a tie goes to the later heap: two 8 GiB device-local heaps at
				// indices 0 and 1 give gpuHeap 1.
				if ((memoryProperties.memoryHeaps(index).flags() & VK10.VK_MEMORY_HEAP_DEVICE_LOCAL_BIT) != 0
					&& memoryProperties.memoryHeaps(index).size() >= biggest
				) {
					gpuHeap = index;
					biggest = memoryProperties.memoryHeaps(index).size();
				}
			}

			// When staging uses device memory, cpuHeap starts as gpuHeap and the loop never
			// replaces it, unless gpuHeap was -1.
			int cpuHeap = deviceMemoryForStaging ? gpuHeap : -1;
			for (int index = 0; index < memoryProperties.memoryTypeCount(); index++) {
				VkMemoryType memoryType = memoryProperties.memoryTypes(index);
				// The table is filled for every reported type even after cpuHeap is found; slots
				// past memoryTypeCount stay 0.
				typeToHeap[index] = memoryType.heapIndex();
				if (cpuHeap == -1
					&& (memoryType.propertyFlags() & HOST_VISIBLE_COHERENT) == HOST_VISIBLE_COHERENT
					&& (memoryProperties.memoryHeaps(memoryType.heapIndex()).flags() & VK10.VK_MEMORY_HEAP_DEVICE_LOCAL_BIT) == 0
				) {
					cpuHeap = memoryType.heapIndex();
				}
			}

			this.cpuHeap = cpuHeap;
			this.gpuHeap = gpuHeap;
		}
	}

	/**
	 * True when the memory type lies outside the heap expected for its side. False when the
	 * expected heap is absent on the device.
	 */
	public boolean suboptimal(int memoryTypeIndex, boolean cpuSide) {
		int wanted = cpuSide ? this.cpuHeap : this.gpuHeap;
		// For example, with cpuHeap 1, a type on heap 0 gives true for the CPU side. When the
		// wanted heap is -1, the answer is always false.
		return wanted != -1 && this.typeToHeap[memoryTypeIndex] != wanted;
	}
}
