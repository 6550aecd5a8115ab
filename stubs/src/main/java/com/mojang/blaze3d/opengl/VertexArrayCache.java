/* Stand-in for Minecraft's VertexArrayCache (26.x names, plain). */
package com.mojang.blaze3d.opengl;

public class VertexArrayCache {
    public static class VertexArray {
    }
}
