/* Stand-in for Minecraft's renderpearl GlBuffer (plain). */
package com.mojang.renderpearl.backend.opengl;

public class GlBuffer extends com.mojang.renderpearl.api.buffers.GpuBuffer {

    public static class Direct {
    }

    public int handle() {
        return 0;
    }
}
