/* Stand-in for Sodium's GlMutableBuffer (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public class GlMutableBuffer extends GlBuffer {
    public void setSize(long size) {
    }
}
