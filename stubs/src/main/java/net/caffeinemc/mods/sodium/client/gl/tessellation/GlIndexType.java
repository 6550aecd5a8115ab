/* Stand-in for Sodium's GlIndexType (plain). */
package net.caffeinemc.mods.sodium.client.gl.tessellation;

public enum GlIndexType {
}
