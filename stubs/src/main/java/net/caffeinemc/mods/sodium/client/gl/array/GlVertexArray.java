/* Stand-in for Sodium's GlVertexArray (plain). */
package net.caffeinemc.mods.sodium.client.gl.array;

public class GlVertexArray {
}
