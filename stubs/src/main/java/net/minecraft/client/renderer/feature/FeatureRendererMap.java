/* Stand-in for Minecraft's FeatureRendererMap (26.x names, plain). */
package net.minecraft.client.renderer.feature;

import java.util.Collection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FeatureRendererMap {
    private final Map<FeatureRendererType<?>, FeatureRenderer<?>> renderers = new LinkedHashMap<>();

    public Collection<FeatureRenderer<?>> values() {
        return renderers.values();
    }

    public FeatureRenderer<?> getOrThrow(FeatureRendererType<?> type) {
        FeatureRenderer<?> renderer = renderers.get(type);
        if (renderer == null) throw new IllegalStateException("No renderer for " + type);
        return renderer;
    }
}
