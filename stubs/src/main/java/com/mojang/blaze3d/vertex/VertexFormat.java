/* Stand-in for Minecraft's VertexFormat (26.x names, plain). */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
