/* Stand-in for Minecraft's TranslucentFeatureRenderPhase (26.x names, plain). */
package net.minecraft.client.renderer.feature.phase;

public class TranslucentFeatureRenderPhase extends FeatureRenderPhase<Object> {
}
