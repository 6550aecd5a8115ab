/* Stand-in for Minecraft's PoseStack (plain). */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose last = new Pose();

    public Pose last() {
        return last;
    }

    public static class Pose {
        private final Matrix4f pose = new Matrix4f();

        public Matrix4f pose() {
            return pose;
        }

        public Pose copy() {
            Pose copy = new Pose();
            copy.set(this);
            return copy;
        }

        public void set(Pose other) {
            pose.set(other.pose);
        }
    }
}
