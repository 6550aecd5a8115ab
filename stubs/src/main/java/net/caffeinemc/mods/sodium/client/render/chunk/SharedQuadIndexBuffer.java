/* Stand-in for Sodium's SharedQuadIndexBuffer (plain): the index buffer shared by quad draws. */
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;

public class SharedQuadIndexBuffer {
    public void ensureCapacity(CommandList commandList, int elementCount) {
    }

    public GlBuffer getBufferObject() {
        return null;
    }
}
