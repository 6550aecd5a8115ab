/* Stand-in for Sodium's ChunkRenderContext (plain). */
package net.caffeinemc.mods.sodium.client.world.cloned;

public class ChunkRenderContext {
    public net.minecraft.core.SectionPos getOrigin() {
        return null;
    }
}
