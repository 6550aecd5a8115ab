/* Stand-in for Minecraft's ModelPart (26.x names, plain). */
package net.minecraft.client.model.geom;

public class ModelPart {
    /* One cube of a model part. */
    public static class Cube {
    }
    public void resetPose() {
    }
}
