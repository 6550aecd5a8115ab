/* Stand-in for Minecraft's FeatureRendererType (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class FeatureRendererType<T> {
}
