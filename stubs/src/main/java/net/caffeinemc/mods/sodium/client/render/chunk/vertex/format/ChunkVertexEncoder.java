/* Stand-in for Sodium's ChunkVertexEncoder (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

public interface ChunkVertexEncoder {
    class Vertex {
        public float x;
        public float y;
        public float z;
        public int color;
        public float u;
        public float v;
    }
}
