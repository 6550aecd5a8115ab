/* Stand-in for Minecraft's BlockDisplayEntityRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

public class BlockDisplayEntityRenderState {
}
