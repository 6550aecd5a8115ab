/*
 * Wraps class_382.method_2025 whole. It asks DirectVertexBuffers to reserve four 28-byte
 * GlyphVertex slots in the target class_4588. When that yields a pointer, the quad is built here
 * from the shadowed edge offsets and texture coordinates, transformed by the pose matrix and
 * written directly to that memory, and the original method is not called. With a zero pointer
 * nothing is written here and the original runs with the same arguments.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.util.ColorABGR;
import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute;
import net.caffeinemc.mods.sodium.api.vertex.attributes.common.PositionAttribute;
import net.caffeinemc.mods.sodium.api.vertex.attributes.common.TextureAttribute;
import net.caffeinemc.mods.sodium.api.vertex.format.common.GlyphVertex;
import net.minecraft.class_382;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Writes a glyph's four {@code GlyphVertex}s straight into the target buffer when it can reserve
 * the space ({@link DirectVertexBuffers}); otherwise the original method runs.
 */
@Mixin(class_382.class)
public abstract class MixinDirectVertexGlyph {
    @WrapMethod(method = "method_2025")
    private void polydium$writeGlyphIntoTarget(boolean italic, float x, float y, Matrix4f pose, class_4588 builder, float red, float green, float blue, float alpha, int light, Operation<Void> original) {
        // 28 is the per-vertex byte size and 4 the vertex count; a zero pointer means no room was
        // available.
        long pointer = DirectVertexBuffers.reserve(builder, GlyphVertex.FORMAT, 28, 4);
        if (pointer == 0L) {
            original.call(italic, x, y, pose, builder, red, green, blue, alpha, light);
            return;
        }
        // The float components are packed as ABGR and converted to ARGB here; polydium$writeQuad
        // converts them back with ColorARGB.toABGR before writing.
        int color = ColorARGB.fromABGR(ColorABGR.pack(red, green, blue, alpha));
        // The quad is written in the lit layout at z = 0 with no shadow offset.
        polydium$writeQuad(pointer, true, italic, x, y, 0.0F, pose, color, false, light);
    }

    /**
     * Read by polydium$writeQuad: field_2272 and field_2280 are added to x for the two vertical
     * edges, and field_2279 and field_2278 are added to y for the two horizontal edges.
     */
    @Shadow @Final private float field_2272;
    @Shadow @Final private float field_2280;
    @Shadow @Final private float field_2279;
    @Shadow @Final private float field_2278;
    /**
     * field_2276 and field_2275 are the u values and field_2274 and field_2273 the v values paired
     * with those edges.
     */
    @Shadow @Final private float field_2276;
    @Shadow @Final private float field_2275;
    @Shadow @Final private float field_2274;
    @Shadow @Final private float field_2273;

    /** Vertex stride of the unlit layout: position, texture and color. */
    @Unique
    private static final int POLYDIUM_TEXT_STRIDE = 24;

    /**
     * Writes the four corners at pointer, pointer + stride, pointer + 2 * stride and pointer + 3 *
     * stride, in the order (x0, y0), (x0, y1), (x1, y1), (x1, y0).
     */
    @Unique
    private void polydium$writeQuad(long pointer, boolean lit, boolean italic, float x, float y, float z, Matrix4f matrix, int color, boolean dropShadow, int light) {
        float x0 = x + field_2272;
        float x1 = x + field_2280;
        float y0 = y + field_2279;
        float y1 = y + field_2278;
        // Italic shifts each row by 1 - 0.25 times its y offset, so the two rows shift by
        // different amounts; for example a y offset of 4 gives 1 - 1 = 0, and an offset of 0 gives
        // 1.
        float z0 = italic ? 1.0F - 0.25F * field_2279 : 0F;
        float z1 = italic ? 1.0F - 0.25F * field_2278 : 0F;
        // The shadow offset moves x0 and y0 by -0.1 and x1 and y1 by +0.1, widening the quad by
        // 0.2 in each axis.
        float offset = dropShadow ? 0.1F : 0F;
        int c = ColorARGB.toABGR(color);
        // Lit vertices are 28 bytes and unlit ones 24; for example the third vertex of a lit quad
        // starts at pointer + 56.
        long stride = lit ? 28L : POLYDIUM_TEXT_STRIDE;
        polydium$put(pointer, lit, matrix, x0 + z0 - offset, y0 - offset, z, c, field_2276, field_2274, light);
        polydium$put(pointer + stride, lit, matrix, x0 + z1 - offset, y1 + offset, z, c, field_2276, field_2273, light);
        polydium$put(pointer + 2 * stride, lit, matrix, x1 + z1 + offset, y1 + offset, z, c, field_2275, field_2273, light);
        polydium$put(pointer + 3 * stride, lit, matrix, x1 + z0 + offset, y0 - offset, z, c, field_2275, field_2274, light);
    }

    /**
     * Transforms one corner by the matrix and writes it. The unlit layout puts position at offset
     * 0, texture at 12 and color at 20, which fills 24 bytes.
     */
    @Unique
    private static void polydium$put(long pointer, boolean lit, Matrix4f matrix, float x, float y, float z, int color, float u, float v, int light) {
        // Each transformed coordinate is computed from the untransformed x, y and z, so the three
        // calls do not depend on one another.
        float xt = MatrixHelper.transformPositionX(matrix, x, y, z);
        float yt = MatrixHelper.transformPositionY(matrix, x, y, z);
        float zt = MatrixHelper.transformPositionZ(matrix, x, y, z);
        if (lit) {
            GlyphVertex.put(pointer, xt, yt, zt, color, u, v, light);
        } else {
            PositionAttribute.put(pointer, xt, yt, zt);
            TextureAttribute.put(pointer + 12, u, v);
            ColorAttribute.set(pointer + 20, color);
        }
    }
}
