/*
 * Hooks the mod into the Fabric client at startup: it counts ticks for PerfClock, passes each tick
 * to VulkanPrompt, preloads the config, and may add a GPU profile command.
 */
package org.melmevik.polydium.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents

import org.melmevik.polydium.client.perf.PerfClock
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileCommand
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileFlag

class PolydiumClient : ClientModInitializer {

    override fun onInitializeClient() {
        // The handler runs at the end of every client tick, so PerfClock.tick counts the ticks
        // seen since registration.
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            PerfClock.tick++
            VulkanPrompt.tick(client)
        }
        PolydiumConfig.preload()
        if (GpuProfileFlag.ENABLED) GpuProfileCommand.register()
    }
}
