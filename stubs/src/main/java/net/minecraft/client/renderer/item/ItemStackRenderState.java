/* Stand-in for Minecraft's ItemStackRenderState (26.x names, plain). */
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import java.util.List;

public class ItemStackRenderState {
    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    /* One layer of an item's render state. */
    public static class LayerRenderState {
        private final ItemStackRenderState owner;

        public LayerRenderState(ItemStackRenderState owner) {
            this.owner = owner;
        }
        private final List<BakedQuad> quads = new ArrayList<>();

        public List<BakedQuad> prepareQuadList() {
            return quads;
        }
    }

    /**
     * Always false here; Minecraft derives it from the item's layers.
     */
    public boolean isOversizedInGui() {
        return false;
    }

    public boolean isAnimated() {
        return false;
    }
}
