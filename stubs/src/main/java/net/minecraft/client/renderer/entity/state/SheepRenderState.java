/* Stand-in for Minecraft's SheepRenderState (1.21.x intermediary names, plain). */
package net.minecraft.client.renderer.entity.state;

public class SheepRenderState {
}
