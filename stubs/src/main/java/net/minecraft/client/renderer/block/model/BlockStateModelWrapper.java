/* Stand-in for Minecraft's BlockStateModelWrapper (26.x names, plain). */
package net.minecraft.client.renderer.block.model;

public class BlockStateModelWrapper implements BlockModel {
}
