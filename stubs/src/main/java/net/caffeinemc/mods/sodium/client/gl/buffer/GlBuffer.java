/* Stand-in for Sodium's GlBuffer (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public class GlBuffer {
    public void invalidateHandle() {
    }

    public void setActiveMapping(GlBufferMapping mapping) {
    }
}
