/* Stand-in for Minecraft's ItemFrameRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

public class ItemFrameRenderState {
}
