/* Stand-in for Minecraft's ItemStackRenderState (26.x names, plain). */
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {

    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    public static class LayerRenderState {
    }
}
