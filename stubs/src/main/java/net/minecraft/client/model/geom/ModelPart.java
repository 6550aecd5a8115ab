/* Stand-in for Minecraft's ModelPart (26.x names, plain). */
package net.minecraft.client.model.geom;

public class ModelPart {
    /**
     * Empty here; Minecraft restores the initial position, rotation and scale.
     */
    public void resetPose() {
    }

    public float x;

    public float y;

    public float z;

    public float xRot;

    public float yRot;

    public float zRot;

    public float xScale = 1.0F;

    public float yScale = 1.0F;

    public float zScale = 1.0F;

    public boolean visible = true;

    public boolean skipDraw;

    public static class Cube {
        public void compile(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer buffer, int light, int overlay, int color) {
        }
    }
}
