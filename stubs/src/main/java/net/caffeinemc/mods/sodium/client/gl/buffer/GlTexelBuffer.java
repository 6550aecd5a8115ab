/* Stand-in for Sodium's GlTexelBuffer (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public class GlTexelBuffer {
}
