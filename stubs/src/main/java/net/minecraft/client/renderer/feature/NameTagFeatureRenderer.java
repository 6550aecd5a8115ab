/* Stand-in for Minecraft's NameTagFeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class NameTagFeatureRenderer {
}
