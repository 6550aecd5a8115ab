/* Stand-in for Minecraft's Projection (26.x names, plain). */
package net.minecraft.client.renderer;

public class Projection {
    public float width() {
        return 0.0F;
    }

    public float height() {
        return 0.0F;
    }

    public float zNear() {
        return 0.0F;
    }
}
