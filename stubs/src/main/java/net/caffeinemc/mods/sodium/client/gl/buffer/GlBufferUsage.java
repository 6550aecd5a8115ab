/* Stand-in for Sodium's GlBufferUsage (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public enum GlBufferUsage {
}
