/* Stand-in for Minecraft's FeatureRenderPhase (26.x names, plain). */
package net.minecraft.client.renderer.feature.phase;

public class FeatureRenderPhase<T> {
}
