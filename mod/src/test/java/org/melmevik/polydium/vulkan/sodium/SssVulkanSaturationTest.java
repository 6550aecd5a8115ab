/*
 * Checks that SssVulkan.slice writes the saturation slider's value as a float at its slice offset,
 * with the sign flipped when SATURATION_THEN_FOG is set.
 */
package org.melmevik.polydium.vulkan.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import me.cortex.sss.client.Config;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;

/** The saturation block carries the slider's value, negated when saturation is applied after fog. */
class SssVulkanSaturationTest {

    /**
     * Reads the float directly from the buffer's heap data at the slice offset.
     */
    private static float written(GpuBufferSlice slice) {
        return slice.buffer().data.getFloat((int) slice.offset());
    }

    @Test
    void saturationTravelsWithTheFogFlagAsItsSign() throws Exception {
        // The mod is registered before LOADED is read.
        StandInLoader.INSTANCE.addMod("shadesaturationslider", "1.0.0");
        assertTrue(SssVulkan.LOADED);

        Config.SATURATION = 0.5f;
        Config.SATURATION_THEN_FOG = false;
        assertEquals(0.5f, written(SssVulkan.slice()));

        Config.SATURATION_THEN_FOG = true;
        assertEquals(-0.5f, written(SssVulkan.slice()));
    }
}
