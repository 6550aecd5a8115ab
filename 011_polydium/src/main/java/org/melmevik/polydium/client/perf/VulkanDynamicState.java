package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;

import it.unimi.dsi.fastutil.objects.ReferenceList;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkViewport;

/**
 * Remembers the dynamic Vulkan command state already recorded—viewports, scissors, bound pipelines, and descriptor bindings.
 * Redundant {@code vkCmdBind*} and {@code vkCmdSet*} calls are skipped; a new command buffer or explicit clear wipes the memory.
 */
public final class VulkanDynamicState {
    private static long commandBuffer;
    private static boolean viewportSet;
    private static float viewportX;
    private static float viewportY;
    private static float viewportWidth;
    private static float viewportHeight;
    private static float viewportMinDepth;
    private static float viewportMaxDepth;
    private static boolean scissorSet;
    private static int scissorX;
    private static int scissorY;
    private static int scissorWidth;
    private static int scissorHeight;
    private static long pipeline;
    private static long descriptorLayout;
    private static int descriptorCount = -1;
    private static Object[] descriptors = new Object[16];
    private static boolean sameDescriptors;

    public static final Object[] NO_SLOTS = new Object[0];

    private static final ConcurrentHashMap<String, Integer> SLOTS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_SLOT = new AtomicInteger();

    private VulkanDynamicState() {
    }

    /** Forgets every remembered binding. */
    public static void reset() {
        commandBuffer = 0L;
        viewportSet = false;
        scissorSet = false;
        pipeline = 0L;
        forgetDescriptors();
    }

    /** Forgets only the recorded graphics pipeline. */
    public static void forgetPipeline() {
        pipeline = 0L;
    }

    /** Whether binding the pipeline next on a command buffer changes anything; records it if so. */
    public static boolean changesPipeline(long commandBuffer, long pipeline) {
        if (commandBuffer == VulkanDynamicState.commandBuffer && pipeline == VulkanDynamicState.pipeline) {
            return false;
        }
        track(commandBuffer);
        VulkanDynamicState.pipeline = pipeline;
        return true;
    }

    public static void forgetDescriptors() {
        if (descriptorCount > 0) {
            Arrays.fill(descriptors, 0, descriptorCount, null);
        }
        descriptorLayout = 0L;
        descriptorCount = -1;
    }

    /** Whether binding the descriptor bindings next on a command buffer changes anything; a null binding counts as changed. */
    public static boolean changesDescriptors(long commandBuffer, long layout, ReferenceList<Object> bindings) {
        int count = bindings.size();

        beginDescriptors(commandBuffer, layout, count);
        for (int i = 0; i < count; i++) {
            if (!descriptor(i, count, bindings.get(i))) {
                return true;
            }
        }
        return endDescriptors(layout, count);
    }

    /** Asks whether {@code vkCmdSetViewport} next must run on a command buffer—it does not when the dynamic viewport is unchanged. */
    public static boolean changesViewport(long commandBuffer, float x, float y, float width, float height, float minDepth, float maxDepth) {
        if (commandBuffer == VulkanDynamicState.commandBuffer && viewportSet
                && x == viewportX && y == viewportY
                && width == viewportWidth && height == viewportHeight
                && minDepth == viewportMinDepth && maxDepth == viewportMaxDepth) {
            return false;
        }
        track(commandBuffer);
        viewportSet = true;
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
        viewportMinDepth = minDepth;
        viewportMaxDepth = maxDepth;
        return true;
    }

    /** Asks whether {@code vkCmdSetScissor} next must run on a command buffer—it does not when the dynamic scissor is unchanged. */
    public static boolean changesScissor(long commandBuffer, int x, int y, int width, int height) {
        if (commandBuffer == VulkanDynamicState.commandBuffer && scissorSet
                && x == scissorX && y == scissorY
                && width == scissorWidth && height == scissorHeight) {
            return false;
        }
        track(commandBuffer);
        scissorSet = true;
        scissorX = x;
        scissorY = y;
        scissorWidth = width;
        scissorHeight = height;
        return true;
    }

    /** VkCommandBuffer overload; anything other than a single viewport starting at 0 forgets all state and counts as changed. */
    public static boolean changesViewport(VkCommandBuffer commandBuffer, int firstViewport, VkViewport.Buffer viewports) {
        if (firstViewport != 0 || viewports.remaining() != 1) {
            reset();
            return true;
        }
        VkViewport viewport = viewports.get(viewports.position());
        return changesViewport(commandBuffer.address(), viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.minDepth(), viewport.maxDepth());
    }

    /** VkCommandBuffer overload; anything other than a single scissor starting at 0 forgets all state and counts as changed. */
    public static boolean changesScissor(VkCommandBuffer commandBuffer, int firstScissor, VkRect2D.Buffer scissors) {
        if (firstScissor != 0 || scissors.remaining() != 1) {
            reset();
            return true;
        }
        VkRect2D scissor = scissors.get(scissors.position());
        return changesScissor(commandBuffer.address(), scissor.offset().x(), scissor.offset().y(), scissor.extent().width(), scissor.extent().height());
    }

    // Slot numbers are handed out per name. They grow monotonically and are never reused, so a slot number stays stable
    // and unique for the whole session.

    public static int slot(String name) {
        Integer id = SLOTS.get(name);
        return id != null ? id : SLOTS.computeIfAbsent(name, (String ignored) -> NEXT_SLOT.getAndIncrement());
    }

    public static Object[] setSlot(Object[] slots, String name, Object state) {
        int id = slot(name);
        if (id >= slots.length) {
            if (state == null) return slots;
            slots = Arrays.copyOf(slots, id + 8);
        }
        slots[id] = state;
        return slots;
    }

    /** A bind group layout that caches the slot number of each of its entries. */
    public interface LayoutSlots {
        int[] polydium$slots();
    }

    /** The slot number of each entry's name, in entry order. */
    public static int[] slots(List<VulkanBindGroupLayout.Entry> entries) {
        int[] slots = new int[entries.size()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = slot(entries.get(i).name());
        }
        return slots;
    }

    /** Tracks bound vertex and index buffers so that binding the identical buffer/offset repeatedly can be skipped. */
    public static final class Bindings {
        private long vertexBuffer;
        private long vertexOffset;
        private long indexBuffer;
        private long indexOffset;
        private int indexType;

        /** Whether binding the buffer next to vertex slot {@code slot} changes anything—only slot 0 is tracked. */
        public boolean changesVertexBuffer(int slot, long buffer, long offset) {
            if (slot != 0) {
                return true;
            }
            if (buffer == vertexBuffer && offset == vertexOffset) {
                return false;
            }
            vertexBuffer = buffer;
            vertexOffset = offset;
            return true;
        }

        /** Whether binding the buffer next as an index buffer changes anything. */
        public boolean changesIndexBuffer(long buffer, long offset, int type) {
            if (buffer == indexBuffer && offset == indexOffset && type == indexType) {
                return false;
            }
            indexBuffer = buffer;
            indexOffset = offset;
            indexType = type;
            return true;
        }
    }

    /** Wipes everything remembered when the recording command buffer changes—a fresh one carries no viewport, scissor, or pipeline yet. */
    private static void track(long commandBuffer) {
        if (commandBuffer != VulkanDynamicState.commandBuffer) {
            VulkanDynamicState.commandBuffer = commandBuffer;
            viewportSet = false;
            scissorSet = false;
            pipeline = 0L;
            forgetDescriptors();
        }
    }

    private static void beginDescriptors(long commandBuffer, long layout, int count) {
        sameDescriptors = commandBuffer == VulkanDynamicState.commandBuffer
                && layout == descriptorLayout
                && count == descriptorCount;
        if (!sameDescriptors) {
            track(commandBuffer);
            forgetDescriptors();
            if (descriptors.length < count) {
                descriptors = new Object[count];
            }
        }
    }

    private static boolean descriptor(int index, int count, Object descriptor) {
        if (descriptor == null) {
            Arrays.fill(descriptors, 0, count, null);
            descriptorLayout = 0L;
            descriptorCount = -1;
            return false;
        }
        if (!sameDescriptors || !descriptors[index].equals(descriptor)) {
            sameDescriptors = false;
            descriptors[index] = descriptor;
        }
        return true;
    }

    private static boolean endDescriptors(long layout, int count) {
        if (sameDescriptors) {
            return false;
        }

        descriptorLayout = layout;
        descriptorCount = count;
        return true;
    }
}
