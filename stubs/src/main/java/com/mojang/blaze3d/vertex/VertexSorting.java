/* Stand-in for Minecraft's VertexSorting (plain). */
package com.mojang.blaze3d.vertex;

public class VertexSorting {
}
