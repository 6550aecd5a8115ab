/* Stand-in for Minecraft's BlockStateModel (26.x names, plain). */
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModel {
}
