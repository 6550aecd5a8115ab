/* Stand-in for Minecraft's ProtoChunk (26.x names, plain). */
package net.minecraft.world.level.chunk;

public class ProtoChunk {
}
