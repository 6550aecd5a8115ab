/* Stand-in for Sodium's GlImmutableBuffer (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public class GlImmutableBuffer extends GlBuffer {
}
