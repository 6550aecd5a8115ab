/* Stand-in for Minecraft's FeatureRendererMap (26.x names, plain). */
package net.minecraft.client.renderer.feature;

import java.util.ArrayList;
import java.util.Collection;

public class FeatureRendererMap {
    private final Collection<FeatureRenderer<?>> renderers = new ArrayList<>();

    public Collection<FeatureRenderer<?>> values() {
        return renderers;
    }

    public <T> FeatureRenderer<T> getOrThrow(FeatureRendererType<T> type) {
        return null;
    }
}
