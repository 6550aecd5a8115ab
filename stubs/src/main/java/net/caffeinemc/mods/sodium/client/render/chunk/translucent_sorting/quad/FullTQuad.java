/* Stand-in for Sodium's FullTQuad (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.quad;

public class FullTQuad {
}
