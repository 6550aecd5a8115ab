/* Stand-in for Minecraft's DefaultVertexFormat (plain). */
package com.mojang.blaze3d.vertex;

import java.util.List;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat(List.of(), 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of(), 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat(List.of(), 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(List.of(), 24);

    private DefaultVertexFormat() {
    }
}
