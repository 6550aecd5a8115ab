/* Stand-in for Minecraft's TrackingItemStackRenderState (26.x names, plain). */
package net.minecraft.client.renderer.item;

public class TrackingItemStackRenderState extends ItemStackRenderState {
}
