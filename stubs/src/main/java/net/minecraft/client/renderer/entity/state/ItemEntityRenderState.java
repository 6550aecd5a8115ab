/* Stand-in for Minecraft's ItemEntityRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

public class ItemEntityRenderState extends EntityRenderState {
}
