/* Stand-in for Minecraft's renderpearl GlBuffer (plain). */
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;

public class GlBuffer extends com.mojang.renderpearl.api.buffers.GpuBuffer {
    public int handle() {
        return handle;
    }

    protected DirectStateAccess dsa;
    protected int handle;
    public ByteBuffer persistentBuffer;

    /* A buffer written through direct state access. */
    public static class Direct extends GlBuffer {
    }
}
