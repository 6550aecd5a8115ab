/* Stand-in for Sodium's GlBufferStorageFlags (plain). */
package net.caffeinemc.mods.sodium.client.gl.buffer;

public enum GlBufferStorageFlags {
}
