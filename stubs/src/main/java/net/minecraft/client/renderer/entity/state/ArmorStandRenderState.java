/* Stand-in for Minecraft's ArmorStandRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

public class ArmorStandRenderState extends EntityRenderState {
}
