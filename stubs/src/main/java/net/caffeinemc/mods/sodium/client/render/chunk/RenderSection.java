/* Stand-in for Sodium's RenderSection (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSection {
}
