/* Stand-in for Minecraft's FeatureRenderDispatcher (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {

    public static class PreparedFrame implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
