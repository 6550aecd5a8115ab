/* Stand-in for Minecraft's renderpearl VertexFormatElement (26.x names, plain). */
package com.mojang.renderpearl.api.vertex;

public class VertexFormatElement {
}
