/* Stand-in for com.mojang.blaze3d.vertex.VertexFormat (plain). */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
