/* Stand-in for Minecraft's renderpearl GlBuffer (26.x names, plain). */
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public class GlBuffer extends GpuBuffer {
    public int handle() {
        return 0;
    }

    public int usage() {
        return 0;
    }

    /* A buffer written through direct state access. */
    public static class Direct extends GlBuffer {
    }
}
