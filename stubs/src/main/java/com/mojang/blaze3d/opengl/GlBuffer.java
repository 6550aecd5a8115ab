/* Stand-in for Minecraft's GlBuffer (26.x names, plain). */
package com.mojang.blaze3d.opengl;

public class GlBuffer {
    public static class Direct extends GlBuffer {
    }
}
