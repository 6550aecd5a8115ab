/* Stand-in for Minecraft's BlockStateModelSet (26.x names, plain). */
package net.minecraft.client.renderer.block;

public class BlockStateModelSet {
}
