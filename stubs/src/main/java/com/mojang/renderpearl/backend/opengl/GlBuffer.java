/* Stand-in for Minecraft's renderpearl GlBuffer (plain). */
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public class GlBuffer extends GpuBuffer {
    public static class Direct extends GlBuffer {
    }
}
