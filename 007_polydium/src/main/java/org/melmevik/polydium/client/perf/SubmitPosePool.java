/*
 * Hands out reusable PoseStack.Pose copies from a fixed static array. copy fills slot next and
 * advances it, and recycle rewinds to zero so the same objects are overwritten on the next pass.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

/**
 * A fixed pool of render-thread poses, reused after {@link #recycle()} so pose copies do not
 * each allocate a fresh {@link org.joml.Matrix4f} and {@link org.joml.Matrix3f}.
 */
public final class SubmitPosePool {
    private static final int CAPACITY = 4096;
    private static final PoseStack.Pose[] POSES = new PoseStack.Pose[CAPACITY];
    private static int next;

    private SubmitPosePool() {}

    /**
     * Copies {@code source} into the next pooled pose.
     *
     * @param source the pose to copy
     * @return a pooled pose on the render thread while the pool has room, a one-off copy otherwise
     */
    public static PoseStack.Pose copy(final PoseStack.Pose source) {
        // Off the render thread, or once all 4096 slots are used before a recycle, a fresh copy is
        // returned instead of a pooled pose.
        if (next == CAPACITY || !RenderSystem.isOnRenderThread()) return source.copy();
        PoseStack.Pose pooled = POSES[next];
        if (pooled == null) POSES[next] = pooled = source.copy();
        else pooled.set(source);
        next++;
        return pooled;
    }

    /**
     * Poses handed out before this call are overwritten by later copies, so they must not be held
     * past it.
     */
    public static void recycle() {
        next = 0;
    }
}
