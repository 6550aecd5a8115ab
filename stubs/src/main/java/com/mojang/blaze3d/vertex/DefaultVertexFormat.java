/* Stand-in for Minecraft's DefaultVertexFormat (26.x names, plain). */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * These formats are bare instances with no elements, unlike the game's, which describe their
     * vertex layouts.
     */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();

    public static final VertexFormat POSITION = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_TEX = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
