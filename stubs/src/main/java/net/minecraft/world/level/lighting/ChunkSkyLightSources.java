/* Stand-in for Minecraft's ChunkSkyLightSources (26.x names, plain). */
package net.minecraft.world.level.lighting;

/**
 * This stub tracks no sources: fillFrom does nothing and update always returns false.
 */
public class ChunkSkyLightSources {
    public ChunkSkyLightSources(net.minecraft.world.level.LevelHeightAccessor level) {
    }

    public void fillFrom(net.minecraft.world.level.chunk.ChunkAccess chunk) {
    }

    public boolean update(net.minecraft.world.level.BlockGetter level, int x, int y, int z) {
        return false;
    }
}
