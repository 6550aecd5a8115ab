/*
 * Hooks the client's end-of-tick event so that every tick first increments the PerfClock tick
 * counter and then passes the client to VulkanPrompt. The config is preloaded once, after that
 * hook is registered.
 */
package org.melmevik.polydium.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft
import org.melmevik.polydium.client.perf.PerfClock

/**
 * Client-side mod entrypoint. Registers the end-of-tick hook that advances
 * [PerfClock] and ticks [VulkanPrompt], then preloads [PolydiumConfig].
 */
public class PolydiumClient : ClientModInitializer {
    override fun onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register { client: Minecraft ->
            PerfClock.tick++
            VulkanPrompt.tick(client)
        }
        PolydiumConfig.preload()
    }
}
