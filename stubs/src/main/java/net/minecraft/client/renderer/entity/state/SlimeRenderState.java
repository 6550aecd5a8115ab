/* Stand-in for Minecraft's SlimeRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

public class SlimeRenderState extends EntityRenderState {
}
