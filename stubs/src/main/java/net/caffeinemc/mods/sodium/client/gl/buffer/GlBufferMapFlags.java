/* Stand-in for Sodium's GlBufferMapFlags (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public enum GlBufferMapFlags {
    READ
}
