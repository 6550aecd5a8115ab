/* Stand-in for Minecraft's RenderTypeFeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class RenderTypeFeatureRenderer {
}
