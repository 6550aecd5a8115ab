/* Stand-in for Sodium's Tree (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.tree;

public class Tree {
}
