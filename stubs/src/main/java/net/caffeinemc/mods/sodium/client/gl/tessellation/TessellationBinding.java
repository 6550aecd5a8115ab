/* Stand-in for Sodium's TessellationBinding (plain). */
package net.caffeinemc.mods.sodium.client.gl.tessellation;

public class TessellationBinding {
}
