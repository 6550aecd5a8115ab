/* Stand-in for Minecraft's FeatureFrameContext (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class FeatureFrameContext {
}
