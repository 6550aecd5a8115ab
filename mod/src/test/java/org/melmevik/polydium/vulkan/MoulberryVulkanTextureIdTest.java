/*
 * Checks that MoulberryVulkan numbers texture views from 1 in the order they are first asked for,
 * gives the same id on later lookups through viewId or getTextureId, and gives 0 once a view is
 * closed.
 */
package org.melmevik.polydium.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.junit.jupiter.api.Test;

class MoulberryVulkanTextureIdTest {
    @Test
    void viewsGetStableOneBasedIdsAndClosedViewsNone() {
        GpuTextureView first = new GpuTextureView();
        GpuTextureView second = new GpuTextureView();
        assertEquals(1, MoulberryVulkan.viewId(first));
        assertEquals(2, MoulberryVulkan.viewId(second));
        // The table is shared: the id stays the same whoever asks (ImGui's getTextureId too).
        assertEquals(1, MoulberryVulkan.viewId(first));
        assertEquals(2L, MoulberryVulkan.getTextureId(second));
        second.close();
        assertEquals(0, MoulberryVulkan.viewId(second));
    }
}
