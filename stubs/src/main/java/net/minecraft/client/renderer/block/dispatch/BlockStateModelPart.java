/* Stand-in for Minecraft's BlockStateModelPart (26.x names, plain). */
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModelPart {
}
