/* Stand-in for Sodium's RenderSectionManager (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSectionManager {
}
