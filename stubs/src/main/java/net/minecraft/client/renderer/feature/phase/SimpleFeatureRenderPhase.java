/* Stand-in for Minecraft's SimpleFeatureRenderPhase (26.x names, plain). */
package net.minecraft.client.renderer.feature.phase;

public class SimpleFeatureRenderPhase extends FeatureRenderPhase<Object> {
}
