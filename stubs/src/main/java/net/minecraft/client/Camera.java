/* Stand-in for Minecraft's Camera (26.x names, plain). */
package net.minecraft.client;

public class Camera {
    private float yRot;

    public float yRot() {
        return yRot;
    }

    public static class NearPlane {
    }
}
