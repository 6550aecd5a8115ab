/* Stand-in for Sodium's GlBuffer (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public class GlBuffer {
}
