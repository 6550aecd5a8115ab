/* Stand-in for Sodium's GlFence (plain). */
package net.caffeinemc.mods.sodium.client.gl.sync;

public class GlFence {
}
