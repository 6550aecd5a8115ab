package org.melmevik.polydium.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The first-launch Direct Rendering default and the frame limiter's pacing rule. */
class LegacySmallHelpersTest {
    @Test
    void directRenderingDefaultsOnForLowBandwidthGpus() {
        assertTrue(DirectRenderingDefault.isLowBandwidth("Intel(R) UHD Graphics 620"));
        assertFalse(DirectRenderingDefault.isLowBandwidth("Intel(R) Arc(TM) A770 Graphics"));
        assertTrue(DirectRenderingDefault.isLowBandwidth("AMD Radeon(TM) Graphics"));
        assertFalse(DirectRenderingDefault.isLowBandwidth("AMD Radeon RX 6800 XT"));
        assertTrue(DirectRenderingDefault.isLowBandwidth("NVIDIA GeForce GT 730/PCIe/SSE2"));
        assertTrue(DirectRenderingDefault.isLowBandwidth("NVIDIA GeForce GTX 1650/PCIe/SSE2"));
        assertFalse(DirectRenderingDefault.isLowBandwidth("NVIDIA GeForce RTX 4070/PCIe/SSE2"));
        assertFalse(DirectRenderingDefault.isLowBandwidth(null));
    }

    @Test
    void frameLimiterKeepsItsScheduleUntilOneIntervalBehind() {
        assertEquals(1_000, PreciseFrameLimiter.due(0, 400, 1_000));
        assertEquals(1_000, PreciseFrameLimiter.due(0, 2_000, 1_000));
        assertEquals(2_001, PreciseFrameLimiter.due(0, 2_001, 1_000));
    }
}
