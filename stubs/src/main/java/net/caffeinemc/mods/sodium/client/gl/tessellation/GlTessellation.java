/* Stand-in for Sodium's GlTessellation (plain). */
package net.caffeinemc.mods.sodium.client.gl.tessellation;

public interface GlTessellation {
}
