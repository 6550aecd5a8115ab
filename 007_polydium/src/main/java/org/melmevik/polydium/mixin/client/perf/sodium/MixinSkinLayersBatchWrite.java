/*
 * Replaces the compile of a customizable model part with a direct write: the part's prepared
 * polygon floats are transformed by the pose and written as entity vertices into reserved buffer
 * memory, then the remaining cubes go through the buffer as usual. Both fallbacks hand the full
 * call to the wrapped compile, so output is never half direct and half normal.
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

/**
 * Skin Layers 3D model parts: the part's polygon data is written straight into space reserved in
 * the vertex buffer, and the remaining cubes are compiled as usual. When no polygon data or no
 * direct buffer space is available, the original compile runs.
 */
@Pseudo
@Mixin(targets = "dev.tr7zw.skinlayers.render.CustomizableModelPart", remap = false)
public abstract class MixinSkinLayersBatchWrite {

    @WrapMethod(method = "compile", require = 0, expect = 0)
    private void polydium$writeMesh(final ModelPart modelPart, final PoseStack.Pose pose, final VertexConsumer buffer,
                                    final int packedLight, final int packedOverlay, final int color,
                                    final Operation<Void> original) {
        // Polygon data is a flat float array: per quad, 3 normal floats, then 4 vertices of x, y,
        // z, u, v.
        final float[] polys = SkinLayerMeshes.polygons(this);
        if (polys == null || polys.length == 0) {
            original.call(modelPart, pose, buffer, packedLight, packedOverlay, color);
            return;
        }
        // Integer division, so 46 floats give 2 quads and 8 reserved vertices.
        final int quads = polys.length / 23;
        // The 36 passed here must match the per-vertex pointer step in the writer below, or
        // vertices would overlap or leave gaps.
        final long ptr = DirectVertexBuffers.reserve(buffer, EntityVertex.FORMAT, 36, quads * 4); // 23 = 4 verts x (3 pos + 2 uv), shared normal
        // A zero address means no direct space was reserved; nothing has been written yet, so the
        // full compile can still run.
        if (ptr == 0) {
            original.call(modelPart, pose, buffer, packedLight, packedOverlay, color);
            return;
        }

        polydium$writePolygons(polys, ptr, pose, packedLight, packedOverlay, color);
        // The cubes are compiled only after the polygons are written, so they go into the buffer
        // after the reserved block.
        for (final Object cube : SkinLayerMeshes.cubes(this)) ((ModelPart.Cube) cube).compile(pose, buffer, packedLight, packedOverlay, color);
    }

    /**
     * Writes every quad with no bounds checks of its own, relying on the caller having reserved
     * quads * 4 vertices at ptr.
     */
    @Unique
    private static void polydium$writePolygons(final float[] polys, long ptr, final PoseStack.Pose pose,
                                               final int packedLight, final int packedOverlay, final int color) {
        final Matrix4f mat = pose.pose();
        // Matrix elements are read into locals once, so the per-vertex math below touches no
        // objects; the naming is JOML's column-then-row, so m30..m32 are the translation.
        final float m00 = mat.m00(), m01 = mat.m01(), m02 = mat.m02();
        final float m10 = mat.m10(), m11 = mat.m11(), m12 = mat.m12();
        final float m20 = mat.m20(), m21 = mat.m21(), m22 = mat.m22();
        final float m30 = mat.m30(), m31 = mat.m31(), m32 = mat.m32();
        final Matrix3f normal = pose.normal();
        final float n00 = normal.m00(), n01 = normal.m01(), n02 = normal.m02();
        final float n10 = normal.m10(), n11 = normal.m11(), n12 = normal.m12();
        final float n20 = normal.m20(), n21 = normal.m21(), n22 = normal.m22();
        // Colour is converted once per part, since every vertex uses the same value.
        final int colorABGR = ColorARGB.toABGR(color);

        // The step is 4 * 5 + 3 = 23 floats, one whole quad per pass.
        for (int p = 0; p < polys.length; p += 4 * 5 + 3) {
            final float nx = polys[p], ny = polys[p + 1], nz = polys[p + 2];
            // The normal goes through the 3x3 normal matrix with no translation, and the packed
            // result is reused for all four vertices of the quad.
            final int packedNormal = NormI8.pack(n00 * nx + n10 * ny + n20 * nz, n01 * nx + n11 * ny + n21 * nz, n02 * nx + n12 * ny + n22 * nz); // one transform per polygon
            // Vertex data starts after the 3 normal floats; for p = 23 the vertices begin at 26,
            // 31, 36 and 41.
            for (int v = p + 3; v < p + 3 + 4 * 5; v += 5) {
                final float x = polys[v], y = polys[v + 1], z = polys[v + 2];
                // Position is transformed by the pose matrix with translation; u and v are copied
                // as stored.
                EntityVertex.write(ptr,
                        m00 * x + m10 * y + m20 * z + m30,
                        m01 * x + m11 * y + m21 * z + m31,
                        m02 * x + m12 * y + m22 * z + m32,
                        colorABGR, polys[v + 3], polys[v + 4], packedOverlay, packedLight, packedNormal);
                ptr += 36;
            }
        }
    }
}
