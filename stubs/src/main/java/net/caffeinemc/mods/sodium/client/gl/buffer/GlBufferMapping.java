/* Stand-in for Sodium's GlBufferMapping (plain): a buffer and its mapped memory. */
package net.caffeinemc.mods.sodium.client.gl.buffer;

import java.nio.ByteBuffer;

public class GlBufferMapping {
    private final GlBuffer buffer;
    private final ByteBuffer map;

    public GlBufferMapping(GlBuffer buffer, ByteBuffer map) {
        this.buffer = buffer;
        this.map = map;
    }

    public ByteBuffer getMemoryBuffer() {
        return map;
    }

    public GlBuffer getBufferObject() {
        return buffer;
    }

    public void dispose() {
    }
}
