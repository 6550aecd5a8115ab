/* Stand-in for Minecraft's PoseStack (26.x names, plain). */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    /* A pose and its normal matrix. */
    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            Pose copy = new Pose();
            copy.set(this);
            return copy;
        }

        public void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }
    }

    /**
     * One fixed pose here; Minecraft's stack adds one per push.
     */
    private final Pose last = new Pose();

    public Pose last() {
        return last;
    }
}
