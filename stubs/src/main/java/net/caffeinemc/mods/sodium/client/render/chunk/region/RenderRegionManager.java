/* Stand-in for Sodium's RenderRegionManager (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.region;

public class RenderRegionManager {
}
