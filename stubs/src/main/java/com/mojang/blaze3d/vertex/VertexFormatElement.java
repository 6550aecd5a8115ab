/* Stand-in for Minecraft's VertexFormatElement (Mojang names; plain). */
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    /**
     * Bare instances carrying no index, type or count, unlike the game's elements.
     */
    public static final VertexFormatElement LINE_WIDTH = new VertexFormatElement();

    public static final VertexFormatElement POSITION = new VertexFormatElement();

    public static final VertexFormatElement COLOR = new VertexFormatElement();

    public static final VertexFormatElement UV0 = new VertexFormatElement();

    public static final VertexFormatElement UV1 = new VertexFormatElement();

    public static final VertexFormatElement UV2 = new VertexFormatElement();

    public enum Type {
        FLOAT,
        UBYTE,
        USHORT,
        UINT
    }
}
