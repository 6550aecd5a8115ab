/* Stand-in for Minecraft's ChunkAccess (26.x names, plain). */
package net.minecraft.world.level.chunk;

public class ChunkAccess implements net.minecraft.world.level.BlockGetter {
}
