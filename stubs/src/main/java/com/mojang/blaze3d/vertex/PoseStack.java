/* Stand-in for Minecraft's PoseStack (26.x names, plain). */
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
        private final org.joml.Matrix4f pose = new org.joml.Matrix4f();
        private final org.joml.Matrix3f normal = new org.joml.Matrix3f();

        public org.joml.Matrix4f pose() {
            return pose;
        }

        public org.joml.Matrix3f normal() {
            return normal;
        }
    }
}
