/*
 * Registers an end-of-tick hook that increments PerfClock.tick and then runs VulkanPrompt and
 * IrisOverrideSweep, preloads the config, and registers the GPU profile command when its flag
 * allows.
 */
package org.melmevik.polydium.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft
import org.melmevik.polydium.client.perf.IrisOverrideSweep
import org.melmevik.polydium.client.perf.PerfClock
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileCommand
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileFlag

class PolydiumClient : ClientModInitializer {
    override fun onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick { client: Minecraft ->
            PerfClock.tick++
            VulkanPrompt.tick(client)
            IrisOverrideSweep.tick()
        })
        PolydiumConfig.preload()
        // The flag is checked once, at client init, so the command is either registered here or
        // not for the whole session.
        if (GpuProfileFlag.ENABLED) {
            GpuProfileCommand.register()
        }
    }
}
