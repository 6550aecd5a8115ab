/* Stand-in for Sodium's GlyphVertex (plain). */
package net.caffeinemc.mods.sodium.api.vertex.format.common;

public class GlyphVertex {
    public static final com.mojang.blaze3d.vertex.VertexFormat FORMAT = new com.mojang.blaze3d.vertex.VertexFormat();

    /**
     * Writes nothing here, while Sodium's writes a vertex at ptr.
     */
    public static void put(long ptr, float x, float y, float z, int color, float u, float v, int light) {
    }
}
