/* Stand-in for Minecraft's VertexFormat (26.x names, plain), with its draw mode under its intermediary name; the intermediary-named class is its base. */
package com.mojang.blaze3d.vertex;

public class VertexFormat extends net.minecraft.class_293 {
    public enum class_5596 {
        field_27379,
        field_27381,
        field_27382
    }

    public static class Builder {
        public Builder add(String name, VertexFormatElement element) {
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat();
        }
    }

    public int getVertexSize() {
        return 0;
    }

    public enum Mode {
        QUADS
    }

    public static Builder builder() {
        return new Builder();
    }

    public enum class_5595 {
        field_27372,
        field_27373
    }
}
