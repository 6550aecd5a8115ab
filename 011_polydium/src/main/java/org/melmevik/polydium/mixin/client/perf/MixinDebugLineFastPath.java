package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.feature.GizmoFeatureRenderer;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.melmevik.polydium.client.perf.DebugLineClip;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * {@link GizmoFeatureRenderer#buildLines} transforms every gizmo line endpoint through the current
 * pose. When that pose is the exact identity matrix, the camera-relative coordinates are computed
 * directly and each line is clipped with {@link DebugLineClip} before it is emitted.
 *
 * <p>Plain {@link BufferBuilder}s receive the positions without the pose transform when
 * {@link DebugLineClip#identityExact} allows it; any other vertex consumer still goes through
 * {@code addVertex(pose, ...)}. The normal always uses the pose.
 */
@Mixin(GizmoFeatureRenderer.class)
public abstract class MixinDebugLineFastPath extends RenderTypeFeatureRenderer<GizmoFeatureRenderer.Submit> {

    @Unique
    private static final Matrix4f POLYDIUM_IDENTITY = new Matrix4f();

    @Shadow
    @Final
    private PoseStack poseStack;

    /** Reused endpoint buffer: {@code x1, y1, z1, x2, y2, z2} relative to the camera. */
    @Unique
    private final float[] polydium$line = new float[6];

    @WrapMethod(method = "buildLines")
    private void polydium$buildLinesIdentityPose(
        List<DrawableGizmoPrimitives.Line> lines,
        CameraRenderState camera,
        Matrix4fc modelViewMatrix,
        boolean depthTest,
        Operation<Void> original
    ) {
        PoseStack.Pose pose = this.poseStack.last();
        if (lines.isEmpty() || !POLYDIUM_IDENTITY.equals(pose.pose())) {
            original.call(lines, camera, modelViewMatrix, depthTest);
            return;
        }

        VertexConsumer vertexConsumer = this.getVertexBuilder(
            depthTest ? RenderTypes.lines() : RenderTypes.linesTranslucentNoDepthWrite()
        );
        boolean direct = vertexConsumer.getClass() == BufferBuilder.class;

        double camX = camera.pos.x();
        double camY = camera.pos.y();
        double camZ = camera.pos.z();
        float[] p = this.polydium$line;
        for (DrawableGizmoPrimitives.Line line : lines) {
            Vec3 start = line.start();
            Vec3 end = line.end();
            int color = line.color();
            float width = line.width();

            p[0] = (float) (start.x() - camX);
            p[1] = (float) (start.y() - camY);
            p[2] = (float) (start.z() - camZ);
            p[3] = (float) (end.x() - camX);
            p[4] = (float) (end.y() - camY);
            p[5] = (float) (end.z() - camZ);
            if (!DebugLineClip.clip(modelViewMatrix, p)) {
                continue;
            }

            float normalX = p[3] - p[0];
            float normalY = p[4] - p[1];
            float normalZ = p[5] - p[2];
            if (direct && DebugLineClip.identityExact(p)) {
                // Identity pose on a plain BufferBuilder: write the positions without the transform.
                vertexConsumer.addVertex(p[0], p[1], p[2]).setNormal(pose, normalX, normalY, normalZ).setColor(color).setLineWidth(width);
                vertexConsumer.addVertex(p[3], p[4], p[5]).setNormal(pose, normalX, normalY, normalZ).setColor(color).setLineWidth(width);
            } else {
                vertexConsumer.addVertex(pose, p[0], p[1], p[2]).setNormal(pose, normalX, normalY, normalZ).setColor(color).setLineWidth(width);
                vertexConsumer.addVertex(pose, p[3], p[4], p[5]).setNormal(pose, normalX, normalY, normalZ).setColor(color).setLineWidth(width);
            }
        }
    }
}
