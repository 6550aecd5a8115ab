/* Stand-in for Minecraft's ItemFeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class ItemFeatureRenderer {
}
