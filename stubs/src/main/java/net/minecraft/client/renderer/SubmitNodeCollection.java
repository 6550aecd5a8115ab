/* Stand-in for Minecraft's SubmitNodeCollection (26.x names, plain). */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;

public class SubmitNodeCollection {
    public FeatureRenderPhase<?> outline;
}
