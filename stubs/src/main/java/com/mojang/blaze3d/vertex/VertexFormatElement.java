/* Stand-in for Minecraft's VertexFormatElement (Mojang names; plain). */
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    public static final VertexFormatElement LINE_WIDTH = new VertexFormatElement();
}
