/* Stand-in for Sodium's ChunkVertexType (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

public interface ChunkVertexType {
}
