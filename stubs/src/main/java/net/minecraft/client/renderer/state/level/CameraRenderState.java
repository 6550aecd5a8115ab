/* Stand-in for Minecraft's CameraRenderState (26.x names, plain). */
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
