/*
 * Replaces compile of the skin layers CustomizableModelPart. When SkinLayerMeshes supplies polygon
 * data and DirectVertexBuffers can reserve space, each quad's four vertices are written straight
 * to memory. Positions are transformed by the pose matrix and normals by the normal matrix. Cubes
 * still go through ModelPart.Cube.compile. If there is no data or the reservation fails, the
 * original compile runs instead.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.melmevik.polydium.client.perf.SkinLayerMeshes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "dev.tr7zw.skinlayers.render.CustomizableModelPart", remap = false)
public abstract class MixinSkinLayersBatchWrite {

    // Each quad is 23 floats: the normal, then four vertices of position and UV.
    @Unique
    private static void polydium$writePolygons(
            float[] data,
            long pointer,
            PoseStack.Pose pose,
            int light,
            int overlay,
            int color) {
        // The matrix is copied into locals once per call. In JOML, mCR is column C, row R, so each
        // output coordinate below takes a row of the 3x3 part plus the m3x translation, as for a
        // point with w = 1.
        Matrix4f matrix = pose.pose();
        float m00 = matrix.m00(), m01 = matrix.m01(), m02 = matrix.m02();
        float m10 = matrix.m10(), m11 = matrix.m11(), m12 = matrix.m12();
        float m20 = matrix.m20(), m21 = matrix.m21(), m22 = matrix.m22();
        float m30 = matrix.m30(), m31 = matrix.m31(), m32 = matrix.m32();
        // The normal matrix has no translation, so normals only get the 3x3 product.
        Matrix3f normalMatrix = pose.normal();
        float n00 = normalMatrix.m00(), n01 = normalMatrix.m01(), n02 = normalMatrix.m02();
        float n10 = normalMatrix.m10(), n11 = normalMatrix.m11(), n12 = normalMatrix.m12();
        float n20 = normalMatrix.m20(), n21 = normalMatrix.m21(), n22 = normalMatrix.m22();
        // The color is converted to ABGR once and reused for every vertex.
        int abgr = ColorARGB.toABGR(color);

        // data.length must be a multiple of 23, the same count the caller divides by to size the
        // reservation. For example, the second quad starts at index 23.
        for (int quad = 0; quad < data.length; quad += 23) {
            float nx = data[quad], ny = data[quad + 1], nz = data[quad + 2];
            // The normal is transformed and packed once per quad and shared by its four vertices.
            int normal =
                    NormI8.pack(
                            n00 * nx + n10 * ny + n20 * nz,
                            n01 * nx + n11 * ny + n21 * nz,
                            n02 * nx + n12 * ny + n22 * nz);
            // Vertices start at offsets 3, 8, 13 and 18 within the quad, each holding x, y, z, u,
            // v.
            for (int vertex = quad + 3; vertex < quad + 23; vertex += 5) {
                float x = data[vertex], y = data[vertex + 1], z = data[vertex + 2];
                EntityVertex.write(
                        pointer,
                        m00 * x + m10 * y + m20 * z + m30,
                        m01 * x + m11 * y + m21 * z + m31,
                        m02 * x + m12 * y + m22 * z + m32,
                        abgr,
                        data[vertex + 3],
                        data[vertex + 4],
                        overlay,
                        light,
                        normal);
                // Each quad advances the pointer by 4 * STRIDE, which matches the quads * 4
                // vertices reserved by the caller.
                pointer += EntityVertex.STRIDE;
            }
        }
    }

    @WrapMethod(method = {"compile"}, require = 0, expect = 0)
    private void polydium$writeMesh(
            ModelPart vanillaModel,
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int light,
            int overlay,
            int color,
            Operation<Void> original) {
        float[] data = SkinLayerMeshes.polygons(this);
        if (data == null || data.length == 0) {
            original.call(vanillaModel, pose, consumer, light, overlay, color);
            return;
        }

        // Example: 46 floats give 2 quads, so 8 vertices are reserved.
        int quads = data.length / 23;
        long base = DirectVertexBuffers.reserve(consumer, EntityVertex.FORMAT, 36, quads * 4);
        // A zero base means no direct space was reserved, so nothing has been written yet and the
        // original path can run safely.
        if (base == 0) {
            original.call(vanillaModel, pose, consumer, light, overlay, color);
            return;
        }

        // The original compile is not called on this path, so polygons are written first and cubes
        // after them.
        polydium$writePolygons(data, base, pose, light, overlay, color);
        // Cubes are still compiled through the vanilla path.
        for (Object cube : SkinLayerMeshes.cubes(this)) ((ModelPart.Cube) cube).compile(pose, consumer, light, overlay, color);
    }
}
