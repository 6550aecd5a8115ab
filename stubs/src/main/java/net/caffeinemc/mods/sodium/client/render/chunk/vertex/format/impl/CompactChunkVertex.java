/* Stand-in for Sodium's CompactChunkVertex (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

public class CompactChunkVertex implements ChunkVertexType {
}
