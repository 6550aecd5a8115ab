/* Stand-in for Minecraft's DynamicAtlasTree (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class DynamicAtlasTree {
    public DynamicAtlasTree(int x, int y, int width, int height) {
    }
}
