/* Stand-in for Minecraft's GlStateManager (26.x renderpearl names, plain). */
package com.mojang.renderpearl.backend.opengl;

public class GlStateManager {
    public static void _glBindBuffer(int target, int buffer) {
    }
}
