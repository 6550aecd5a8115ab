/* Stand-in for Sodium's RenderRegionManager (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import net.caffeinemc.mods.sodium.client.gl.arena.staging.StagingBuffer;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;

public class RenderRegionManager {
    private static StagingBuffer createStagingBuffer(CommandList commandList) {
        return null;
    }
}
