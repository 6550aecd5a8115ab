/* Stand-in for Minecraft's VertexFormat (26.x names, plain), with its draw mode under its intermediary name. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum class_5596 {
        field_27379,
        field_27381,
        field_27382
    }

    public int getVertexSize() {
        return 0;
    }
}
