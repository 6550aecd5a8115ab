/* Stand-in for Sodium's ChunkBuildBuffers (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;

public class ChunkBuildBuffers {
    /**
     * Always null here; Sodium returns the model builder for the given pass.
     */
    public ChunkModelBuilder get(TerrainRenderPass pass) {
        return null;
    }
}
