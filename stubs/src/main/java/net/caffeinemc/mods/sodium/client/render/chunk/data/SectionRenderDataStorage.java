/* Stand-in for Sodium's SectionRenderDataStorage (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.data;

public class SectionRenderDataStorage {
}
