/* Stand-in for Sodium's GlPrimitiveType (plain). */
package net.caffeinemc.mods.sodium.client.gl.tessellation;

public enum GlPrimitiveType {
}
