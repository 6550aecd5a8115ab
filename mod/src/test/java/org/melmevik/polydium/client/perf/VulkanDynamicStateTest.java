/*
 * VulkanDynamicState keeps, in static state, the last pipeline, viewport, scissor and descriptors
 * seen on a command buffer. Each changes* call returns true when the value differs, or when the
 * first argument names another command buffer. It returns false on a repeat. reset drops
 * everything, which is why each test calls it first.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;
import it.unimi.dsi.fastutil.objects.ReferenceList;

import org.junit.jupiter.api.Test;

/** Redundant Vulkan binds and dynamic state sets are skipped until the command buffer changes or the state is reset. */
class VulkanDynamicStateTest {
    @Test
    void repeatedStateIsSkippedOnTheSameCommandBufferOnly() {
        VulkanDynamicState.reset();
        assertTrue(VulkanDynamicState.changesPipeline(1, 10));
        assertFalse(VulkanDynamicState.changesPipeline(1, 10));
        // All six viewport values are compared. Changing only the size to 640 by 480 counts as a
        // change.
        assertTrue(VulkanDynamicState.changesViewport(1, 0, 0, 800, 600, 0, 1));
        assertFalse(VulkanDynamicState.changesViewport(1, 0, 0, 800, 600, 0, 1));
        assertTrue(VulkanDynamicState.changesViewport(1, 0, 0, 640, 480, 0, 1));
        assertTrue(VulkanDynamicState.changesScissor(1, 0, 0, 800, 600));
        assertFalse(VulkanDynamicState.changesScissor(1, 0, 0, 800, 600));

        // a new command buffer carries no state
        assertTrue(VulkanDynamicState.changesPipeline(2, 10));
        // The scissor reports a change on buffer 2 even though its values match those recorded on
        // buffer 1.
        assertTrue(VulkanDynamicState.changesScissor(2, 0, 0, 800, 600));
        VulkanDynamicState.reset();
        // After reset, the same buffer and pipeline count as new again.
        assertTrue(VulkanDynamicState.changesPipeline(2, 10));
    }

    @Test
    void descriptorsAreComparedBindingByBinding() {
        VulkanDynamicState.reset();
        Object texture = new Object();
        ReferenceList<Object> bindings = new ReferenceArrayList<>(new Object[]{texture, "ubo"});
        // The first call records the bindings. Repeating the same second argument with unchanged
        // elements returns false.
        assertTrue(VulkanDynamicState.changesDescriptors(1, 5, bindings));
        assertFalse(VulkanDynamicState.changesDescriptors(1, 5, bindings));
        // A different second argument, 6 instead of 5, is a change even with the same bindings.
        assertTrue(VulkanDynamicState.changesDescriptors(1, 6, bindings));
        bindings.set(0, new Object());
        // Replacing one element inside the same list object is still seen as a change, so the
        // bindings are compared element by element, not by list reference.
        assertTrue(VulkanDynamicState.changesDescriptors(1, 6, bindings));
        bindings.set(0, null);
        assertTrue(VulkanDynamicState.changesDescriptors(1, 6, bindings));
        // With a null binding, every call reports a change, even twice in a row.
        assertTrue(VulkanDynamicState.changesDescriptors(1, 6, bindings));
    }
}
