/* Stand-in for Minecraft's BlockModelRenderState (26.x names, plain). */
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
}
