/* Stand-in for Minecraft's EntityRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
