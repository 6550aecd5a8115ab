/* Stand-in for Minecraft's ModelFeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {

    public static class Submit {
    }
}
