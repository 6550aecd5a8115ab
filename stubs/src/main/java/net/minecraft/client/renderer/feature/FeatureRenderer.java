/* Stand-in for Minecraft's FeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class FeatureRenderer<T> {
}
