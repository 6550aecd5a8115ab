/* Stand-in for Sodium's SortedRenderLists (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

public class SortedRenderLists {
}
