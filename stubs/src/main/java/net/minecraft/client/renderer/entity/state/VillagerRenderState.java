/* Stand-in for Minecraft's VillagerRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends EntityRenderState {
}
