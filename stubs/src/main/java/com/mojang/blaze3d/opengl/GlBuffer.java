/* Stand-in for Minecraft's GlBuffer (26.x names, plain). */
package com.mojang.blaze3d.opengl;

public class GlBuffer extends net.minecraft.class_10859 {
    public static class Direct extends GlBuffer {
    }
}
