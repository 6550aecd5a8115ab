/* Stand-in for Sodium's ChunkRenderContext (plain). */
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;

public class ChunkRenderContext {
    private final SectionPos origin;

    public ChunkRenderContext(SectionPos origin) {
        this.origin = origin;
    }

    public SectionPos getOrigin() {
        return origin;
    }
}
