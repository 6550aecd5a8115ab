/*
 * Runs once at client startup: hooks a per-tick callback that bumps PerfClock.tick and calls
 * VulkanPrompt, preloads config, registers the GPU profile command when flagged, then calls
 * IrisVulkan.init.
 */
package org.melmevik.polydium.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import org.melmevik.polydium.client.perf.PerfClock
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileCommand
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileFlag
import org.melmevik.polydium.vulkan.IrisVulkan

class PolydiumClient : ClientModInitializer {
    override fun onInitializeClient() {
        // The callback fires after every client tick, so the counter is incremented before
        // VulkanPrompt.tick runs on each tick.
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            PerfClock.tick++
            VulkanPrompt.tick(client)
        }
        PolydiumConfig.preload()
        // The flag is read only here, so changing it later does not register the command.
        if (GpuProfileFlag.ENABLED) {
            GpuProfileCommand.register()
        }
        IrisVulkan.init()
    }
}
