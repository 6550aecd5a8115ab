/* Stand-in for Minecraft's renderpearl VertexFormat (plain). */
package com.mojang.renderpearl.api.vertex;

import java.util.List;

public class VertexFormat extends com.mojang.blaze3d.vertex.VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    public VertexFormat(List<VertexFormatElement> elements, int vertexSize) {
        this.elements = elements;
        this.vertexSize = vertexSize;
    }

    public VertexFormatElement getElement(String name) {
        for (VertexFormatElement element : elements) {
            if (element.name().equals(name)) return element;
        }
        return null;
    }

    public int getVertexSize() {
        return vertexSize;
    }
}
