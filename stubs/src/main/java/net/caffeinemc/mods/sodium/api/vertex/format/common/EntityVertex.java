/* Stand-in for Sodium's EntityVertex (plain). */
package net.caffeinemc.mods.sodium.api.vertex.format.common;

public class EntityVertex {
    public static final com.mojang.blaze3d.vertex.VertexFormat FORMAT = new com.mojang.blaze3d.vertex.VertexFormat();

    /**
     * Writes nothing here, while Sodium's writes a vertex at ptr.
     */
    public static void write(long ptr, float x, float y, float z, int color, float u, float v, int overlay, int light, int normal) {
    }
}
