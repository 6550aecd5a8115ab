/* Stand-in for Sodium's DefaultChunkRenderer (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk;

public class DefaultChunkRenderer {
}
