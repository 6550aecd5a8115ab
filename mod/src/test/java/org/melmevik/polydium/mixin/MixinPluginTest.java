/*
 * Checks two gates in PolydiumMixinPlugin. A mixin whose simple name is given in the
 * polydium.disable system property is refused, while a sibling in the same package still applies.
 * The Vulkan query-pool accessor of the GPU profiler is refused with no flag set. The property is
 * set before the plugin is built and before onLoad is called.
 */
package org.melmevik.polydium.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The plugin's answers: polydium.disable keeps a named mixin out, and the GPU profiler's hooks wait for their flag. */
class MixinPluginTest {
    private static final String PKG = "org.melmevik.polydium.mixin.client.perf.";

    @Test
    void disablePropertyAndProfilerFlagGateMixins() {
        // This is a JVM-wide system property, so it stays set for any test that runs afterwards in
        // the same JVM.
        System.setProperty("polydium.disable", "MixinPerfClockFrame");
        PolydiumMixinPlugin plugin = new PolydiumMixinPlugin();
        plugin.onLoad("org.melmevik.polydium.mixin");
        assertFalse(plugin.shouldApplyMixin("net.minecraft.client.renderer.GameRenderer", PKG + "MixinPerfClockFrame"));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.client.gui.screens.AlertScreen", PKG + "MixinAlertScreen"));
        assertFalse(plugin.shouldApplyMixin("com.mojang.renderpearl.backend.vulkan.VulkanQueryPool",
                PKG + "gpuprofile.VulkanQueryPoolAccessor"));
    }
}
