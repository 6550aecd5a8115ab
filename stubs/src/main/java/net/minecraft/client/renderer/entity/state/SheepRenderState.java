/* Stand-in for Minecraft's SheepRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

public class SheepRenderState extends EntityRenderState {
}
