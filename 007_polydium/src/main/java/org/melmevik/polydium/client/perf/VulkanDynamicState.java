/*
 * Remembers the dynamic state last recorded into one Vulkan command buffer (pipeline, viewport,
 * scissor, descriptor values) so callers can skip commands that would repeat it. Each changes
 * method compares its arguments with the cache. It returns false on an exact repeat, and otherwise
 * stores the arguments and returns true. A switch to another command buffer, detected by track,
 * clears the whole cache first. The cache is plain static fields shared by every caller; reset and
 * the forget methods drop entries so the next call reports a change. A concurrent registry hands
 * out array indexes for named slots, and Bindings caches vertex and index buffers per instance.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.ReferenceList;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkExtent2D;
import org.lwjgl.vulkan.VkOffset2D;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkViewport;

public final class VulkanDynamicState {
    /**
     * Handle of the command buffer the cached state belongs to; zero after reset.
     */
    private static long commandBuffer;
    /**
     * Guards the viewport fields, which keep stale values after being forgotten, so a reset cache
     * never matches old numbers.
     */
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
    /**
     * -1 marks no cached descriptors; values.size() is never negative, so it never matches in
     * beginDescriptors.
     */
    private static int descriptorCount = -1;
    /**
     * Holds cached values in indexes 0 to descriptorCount - 1; replaced by an array of exactly
     * count entries when too short.
     */
    private static Object[] descriptors = new Object[16];
    /**
     * Carries the comparison result from beginDescriptors through each descriptor call to
     * endDescriptors within one changesDescriptors call.
     */
    private static boolean sameDescriptors;
    /**
     * Empty starting array for setSlot, which copies before writing because every index is at
     * least its length.
     */
    public static final Object[] NO_SLOTS = new Object[0];
    private static final ConcurrentHashMap<String, Integer> SLOTS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_SLOT = new AtomicInteger();

    private VulkanDynamicState() {}

    public static void reset() {
        commandBuffer = 0L;
        viewportSet = false;
        scissorSet = false;
        pipeline = 0L;
        forgetDescriptors();
    }

    public static void forgetPipeline() {
        pipeline = 0L;
    }

    /**
     * Example: on one buffer, binding pipeline A twice returns true then false; binding A on a new
     * buffer returns true because track cleared the cached pipeline.
     */
    public static boolean changesPipeline(long buffer, long boundPipeline) {
        if (buffer == commandBuffer && boundPipeline == pipeline) return false;
        track(buffer);
        pipeline = boundPipeline;
        return true;
    }

    public static void forgetDescriptors() {
        // Nulls the cached values so they are not kept reachable; skipped when the count is -1.
        if (descriptorCount > 0) Arrays.fill(descriptors, 0, descriptorCount, null);
        descriptorLayout = 0L;
        descriptorCount = -1;
    }

    public static boolean changesDescriptors(
        long buffer,
        long layout,
        ReferenceList<Object> values
    ) {
        int count = values.size();
        beginDescriptors(buffer, layout, count);
        for (int index = 0; index < count; index++)
            if (!descriptor(index, count, values.get(index))) return true;
        return endDescriptors(layout, count);
    }

    public static boolean changesViewport(
        long buffer,
        float x,
        float y,
        float width,
        float height,
        float minDepth,
        float maxDepth
    ) {
        // Floats are compared with ==, so a NaN component always counts as a change and -0.0
        // matches 0.0.
        if (
            buffer == commandBuffer &&
            viewportSet &&
            x == viewportX &&
            y == viewportY &&
            width == viewportWidth &&
            height == viewportHeight &&
            minDepth == viewportMinDepth &&
            maxDepth == viewportMaxDepth
        ) {
            return false;
        }
        // Must run before the fields are written, because a buffer switch in track clears
        // viewportSet.
        track(buffer);
        viewportSet = true;
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
        viewportMinDepth = minDepth;
        viewportMaxDepth = maxDepth;
        return true;
    }

    public static boolean changesScissor(
        long buffer,
        int x,
        int y,
        int width,
        int height
    ) {
        if (
            buffer == commandBuffer &&
            scissorSet &&
            x == scissorX &&
            y == scissorY &&
            width == scissorWidth &&
            height == scissorHeight
        ) {
            return false;
        }
        track(buffer);
        scissorSet = true;
        scissorX = x;
        scissorY = y;
        scissorWidth = width;
        scissorHeight = height;
        return true;
    }

    public static boolean changesViewport(
        VkCommandBuffer buffer,
        int firstViewport,
        VkViewport.Buffer viewports
    ) {
        // Only one viewport at index 0 is cached; any other call resets everything, so the
        // pipeline, scissor and descriptors also report a change next time.
        if (firstViewport != 0 || viewports.remaining() != 1) {
            reset();
            return true;
        }
        // Reads the struct fields straight from native memory at the buffer's current position.
        long viewport = viewports.address();
        return changesViewport(
            buffer.address(),
            VkViewport.nx(viewport),
            VkViewport.ny(viewport),
            VkViewport.nwidth(viewport),
            VkViewport.nheight(viewport),
            VkViewport.nminDepth(viewport),
            VkViewport.nmaxDepth(viewport)
        );
    }

    public static boolean changesScissor(
        VkCommandBuffer buffer,
        int firstScissor,
        VkRect2D.Buffer scissors
    ) {
        // Same rule as for viewports: only one scissor at index 0 is cached, anything else resets
        // all cached state.
        if (
            firstScissor != 0 ||
            scissors.remaining() != 1
        ) {
            reset();
            return true;
        }
        long scissor = scissors.address();
        return changesScissor(
            buffer.address(),
            VkOffset2D.nx(scissor + VkRect2D.OFFSET),
            VkOffset2D.ny(scissor + VkRect2D.OFFSET),
            VkExtent2D.nwidth(scissor + VkRect2D.EXTENT),
            VkExtent2D.nheight(scissor + VkRect2D.EXTENT)
        );
    }

    // Each name gets a stable index, assigned on first use.
    public static int slot(String name) {
        // Plain get first; computeIfAbsent runs only for a new name and is atomic per key, so
        // concurrent first uses of one name receive one index.
        Integer slot = SLOTS.get(name);
        return slot != null
            ? slot
            : SLOTS.computeIfAbsent(name, key -> NEXT_SLOT.getAndIncrement());
    }

    public static Object[] setSlot(Object[] slots, String name, Object value) {
        int slot = slot(name);
        if (slot >= slots.length) {
            // Storing null past the end is skipped, leaving the array unchanged.
            if (value == null) return slots;
            // Grows with eight spare entries; example: NO_SLOTS with slot 3 becomes length 11.
            // Callers must keep the returned array.
            slots = Arrays.copyOf(slots, slot + 8);
        }
        slots[slot] = value;
        return slots;
    }

    /**
     * Per-instance cache of the vertex buffer at binding 0 and the index buffer; it does not
     * follow command buffer switches and reset does not clear it.
     */
    public static final class Bindings {
        private long vertexBuffer;
        private long vertexOffset;
        private long indexBuffer;
        private long indexOffset;
        private int indexType;

        public boolean changesVertexBuffer(int slot, long buffer, long offset) {
            // Other binding slots are never cached and always report a change.
            if (slot != 0) return true;
            if (buffer == vertexBuffer && offset == vertexOffset) return false;
            vertexBuffer = buffer;
            vertexOffset = offset;
            return true;
        }

        public boolean changesIndexBuffer(long buffer, long offset, int type) {
            if (
                buffer == indexBuffer &&
                offset == indexOffset &&
                type == indexType
            ) return false;
            indexBuffer = buffer;
            indexOffset = offset;
            indexType = type;
            return true;
        }
    }

    private static void track(long buffer) {
        // The same buffer keeps the cache; a new one clears all of it.
        if (buffer == commandBuffer) return;
        commandBuffer = buffer;
        viewportSet = false;
        scissorSet = false;
        pipeline = 0L;
        forgetDescriptors();
    }

    private static void beginDescriptors(long buffer, long layout, int count) {
        sameDescriptors = buffer == commandBuffer &&
            layout == descriptorLayout &&
            count == descriptorCount;
        if (!sameDescriptors) {
            track(buffer);
            // track clears only on a buffer switch, so this also drops values when the layout or
            // count changed on the same buffer.
            forgetDescriptors();
            if (descriptors.length < count) descriptors = new Object[count];
        }
    }

    private static boolean descriptor(int index, int count, Object value) {
        if (value == null) {
            // Clears the whole cache, including entries already matched in this call, so the next
            // call cannot match.
            Arrays.fill(descriptors, 0, count, null);
            descriptorLayout = 0L;
            descriptorCount = -1;
            return false;
        }
        // Once a mismatch is found, the remaining values are written without comparing.
        if (!sameDescriptors || !descriptors[index].equals(value)) {
            sameDescriptors = false;
            descriptors[index] = value;
        }
        return true;
    }

    private static boolean endDescriptors(long layout, int count) {
        // Layout and count are recorded only on a change; a fully matching call leaves them as
        // they were.
        if (sameDescriptors) return false;
        descriptorLayout = layout;
        descriptorCount = count;
        return true;
    }
}
