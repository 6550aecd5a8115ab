/* Stand-in for Minecraft's SkyRenderState (26.x names, plain). */
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
}
