/* Stand-in for Minecraft's renderpearl GlBuffer (plain). */
package com.mojang.renderpearl.backend.opengl;

public class GlBuffer {

    public static class Direct {
    }
}
