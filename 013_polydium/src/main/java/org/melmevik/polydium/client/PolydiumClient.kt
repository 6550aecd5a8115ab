/*
 * Fabric client entry point that counts client ticks and updates the Vulkan prompt at each tick
 * end, preloads config, and registers the GPU profiling command only when its flag is enabled.
 */
package org.melmevik.polydium.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import org.melmevik.polydium.client.perf.PerfClock
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileCommand
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileFlag

class PolydiumClient : ClientModInitializer {
    override fun onInitializeClient() {
        // The counter is incremented before VulkanPrompt.tick runs, so it already includes the
        // current tick at that point.
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick { mc ->
            PerfClock.tick++
            VulkanPrompt.tick(mc)
        })
        // Load config early during client initialization.
        PolydiumConfig.preload()
        // Register the GPU profiler command only when the flag is enabled.
        if (GpuProfileFlag.ENABLED) GpuProfileCommand.register()
    }
}
