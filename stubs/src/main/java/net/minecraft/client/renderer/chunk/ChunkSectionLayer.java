/* Stand-in for Minecraft's ChunkSectionLayer (26.x names, plain). */
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
