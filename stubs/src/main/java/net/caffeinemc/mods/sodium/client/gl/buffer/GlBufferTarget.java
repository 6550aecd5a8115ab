/* Stand-in for Sodium's GlBufferTarget (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public enum GlBufferTarget {
}
