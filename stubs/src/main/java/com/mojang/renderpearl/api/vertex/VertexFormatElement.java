/* Stand-in for Minecraft's renderpearl VertexFormatElement (plain). */
package com.mojang.renderpearl.api.vertex;

public record VertexFormatElement(String name, int offset) {
}
