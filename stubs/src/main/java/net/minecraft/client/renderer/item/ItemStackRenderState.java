/* Stand-in for Minecraft's ItemStackRenderState (26.x names, plain). */
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;

public class ItemStackRenderState {
    public boolean isOversizedInGui() {
        return false;
    }

    public boolean isAnimated() {
        return false;
    }

    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    public static class LayerRenderState {
        private final ItemStackRenderState owner;
        private final List<BakedQuad> quads = new ArrayList<>();

        public LayerRenderState(ItemStackRenderState owner) {
            this.owner = owner;
        }

        public List<BakedQuad> prepareQuadList() {
            return quads;
        }
    }
}
