/* Stand-in for Sodium's ChunkRenderContext (plain). */
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.class_4076;

public class ChunkRenderContext {
    public class_4076 getOrigin() {
        return null;
    }
}
