/* Stand-in for Minecraft's VertexSorting (Mojang names; plain). */
package com.mojang.blaze3d.vertex;

public class VertexSorting {
}
