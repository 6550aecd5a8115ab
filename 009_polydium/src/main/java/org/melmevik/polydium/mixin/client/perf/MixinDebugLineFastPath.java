/*
 * Replaces the line building of class_12160$class_12355.method_76664 when the pose matrix is
 * identity and the line list is not empty; otherwise the original runs. Each line is made
 * camera-relative, passed to DebugLineClip.clip and skipped if that returns false, then written as
 * two vertices that share one normal, the segment direction. When the builder is exactly class_287
 * and identityExact accepts the points, positions are written untransformed and only the normal
 * goes through the pose; every other case uses the pose-taking vertex and normal methods.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.melmevik.polydium.client.perf.DebugLineClip;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "net/minecraft/class_12160$class_12355")
public abstract class MixinDebugLineFastPath {
    @Unique
    private static final Matrix4f POLYDIUM_IDENTITY = new Matrix4f();

    @Shadow
    @Final
    private boolean comp_5253;
    @Shadow
    @Final
    private List<?> comp_5254;

    /**
     * Scratch buffer reused for every line: start x, y, z at indices 0 to 2, end x, y, z at 3 to
     * 5.
     */
    @Unique
    private final float[] polydium$line = new float[6];
    /**
     * Receives the transformed normal, so the fast path allocates no vector per line.
     */
    @Unique
    private final Vector3f polydium$normal = new Vector3f();

    @WrapMethod(method = "method_76664")
    private void polydium$buildLinesIdentityPose(final class_4587 poseStack, final class_4597 bufferSource,
                                                 final class_12075 camera, final Matrix4f modelViewMatrix,
                                                 final Operation<Void> original) {
        class_4587.class_4665 pose = poseStack.method_23760();
        if (comp_5254.isEmpty() || !POLYDIUM_IDENTITY.equals(pose.method_23761())) {
            original.call(poseStack, bufferSource, camera, modelViewMatrix);
            return;
        }
        class_4588 builder = bufferSource
                .method_73477(comp_5253 ? class_12249.method_76015() : class_12249.method_76668());
        // Exact class test: subclasses of class_287 and all other builders take the pose-applying
        // path.
        boolean plain = builder.getClass() == class_287.class;
        double camX = camera.field_63078.method_10216();
        double camY = camera.field_63078.method_10214();
        double camZ = camera.field_63078.method_10215();
        float[] p = polydium$line;
        for (Object element : comp_5254) {
            GizmoLineAccessor line = (GizmoLineAccessor) element;
            class_243 start = line.polydium$start();
            class_243 end = line.polydium$end();
            int color = line.polydium$color();
            float width = line.polydium$width();
            // Subtracting the camera in double before narrowing keeps small offsets: at x
            // 30000000.25 with camera x 30000000 the offset 0.25 survives, while 30000000.25
            // stored as a float would not.
            p[0] = (float) (start.method_10216() - camX);
            p[1] = (float) (start.method_10214() - camY);
            p[2] = (float) (start.method_10215() - camZ);
            p[3] = (float) (end.method_10216() - camX);
            p[4] = (float) (end.method_10214() - camY);
            p[5] = (float) (end.method_10215() - camZ);
            // Everything below reads p after this call, so the endpoints used are whatever clip
            // leaves in it.
            if (!DebugLineClip.clip(modelViewMatrix, p)) continue;
            // The segment direction serves as the line normal.
            float normalX = p[3] - p[0];
            float normalY = p[4] - p[1];
            float normalZ = p[5] - p[2];
            if (plain && DebugLineClip.identityExact(p)) {
                Vector3f normal = pose.method_56820(normalX, normalY, normalZ, polydium$normal);
                builder.method_22912(p[0], p[1], p[2]).method_22914(normal.x, normal.y, normal.z)
                        .method_39415(color).method_75298(width);
                builder.method_22912(p[3], p[4], p[5]).method_22914(normal.x, normal.y, normal.z)
                        .method_39415(color).method_75298(width);
                continue;
            }
            builder.method_56824(pose, p[0], p[1], p[2]).method_60831(pose, normalX, normalY, normalZ)
                    .method_39415(color).method_75298(width);
            builder.method_56824(pose, p[3], p[4], p[5]).method_60831(pose, normalX, normalY, normalZ)
                    .method_39415(color).method_75298(width);
        }
    }
}
