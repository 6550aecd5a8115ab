/*
 * Sets up the client side of the mod at startup: it hooks a per-tick handler that advances the
 * PerfClock counter and drives VulkanPrompt and IrisOverrideSweep, preloads the config, registers
 * the profiling command when its flag is on, initializes IrisVulkan and probes for the Vulkan prompt.
 */
package org.melmevik.polydium.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft
import org.melmevik.polydium.client.perf.IrisOverrideSweep
import org.melmevik.polydium.client.perf.PerfClock
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileCommand
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileFlag
import org.melmevik.polydium.vulkan.IrisVulkan

class PolydiumClient : ClientModInitializer {

    /**
     * The tick handler registered here fires only on later client ticks, while the remaining steps
     * run immediately.
     */
    override fun onInitializeClient() {
        // Advance the PerfClock tick counter and let the Vulkan prompt and the Iris override sweep run once per client tick.
        ClientTickEvents.END_CLIENT_TICK.register { client: Minecraft ->
            PerfClock.tick++
            VulkanPrompt.tick(client)
            IrisOverrideSweep.tick()
        }
        // Load the config early, during client initialization.
        PolydiumConfig.preload()
        // Profiling command, only registered when the profiling flag is enabled.
        if (GpuProfileFlag.ENABLED) GpuProfileCommand.register()
        IrisVulkan.init()
        VulkanPrompt.probeAtStartup()
    }
}
