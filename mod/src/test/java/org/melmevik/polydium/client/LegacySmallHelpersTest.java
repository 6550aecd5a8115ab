/*
 * Covers three small helpers. One decides from the GPU name whether Direct Rendering starts on,
 * one computes the frame limiter's next deadline, and one hands the debug overlay to PolyCompose's
 * GlHost once that mod is registered with the loader.
 */
package org.melmevik.polydium.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.unmapped.C_53551716;

import org.junit.jupiter.api.Test;
import org.melmevik.compose.minecraft.render.gl.GlHost;

/** The first-launch Direct Rendering default, the frame limiter's pacing rule and the F3 hand-off to PolyCompose. */
class LegacySmallHelpersTest {
    @Test
    void directRenderingDefaultsOnForLowBandwidthGpus() {
        // The expected answers are split by model name within each vendor, and a null renderer
        // string counts as not low bandwidth.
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
        // With a first argument of 0 and an interval of 1000, the deadline stays 1000 for a second
        // argument up to 2000; at 2001 it becomes that argument itself.
        assertEquals(1_000, PreciseFrameLimiter.due(0, 400, 1_000));
        assertEquals(1_000, PreciseFrameLimiter.due(0, 2_000, 1_000));
        assertEquals(2_001, PreciseFrameLimiter.due(0, 2_001, 1_000));
    }

    @Test
    void debugOverlayIsHandedToPolyComposeWhenItIsLoaded() throws Exception {
        // defer hands the overlay over only because the mod is registered first.
        StandInLoader.INSTANCE.addMod("polycompose", "1.0.0");
        C_53551716 overlay = new C_53551716();
        ComposeDebugOverlay.defer(overlay);
        assertEquals(List.of(overlay), GlHost.INSTANCE.deferred);
    }
}
