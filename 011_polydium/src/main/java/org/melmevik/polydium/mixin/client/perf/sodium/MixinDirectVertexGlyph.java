package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute;
import net.caffeinemc.mods.sodium.api.vertex.attributes.common.PositionAttribute;
import net.caffeinemc.mods.sodium.api.vertex.attributes.common.TextureAttribute;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.GlyphVertex;
import net.minecraft.client.gui.font.glyphs.BakedSheetGlyph;

import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Writes glyph quads straight into the buffer the builder would have written
 * them to.
 *
 * {@code BakedSheetGlyph.render} emits four vertices through the builder one
 * by one. Here the quad gets one reservation and its corners are written in
 * place, with positions transformed through {@code MatrixHelper}.
 *
 * If no space can be reserved, the quad is staged once and pushed through the
 * sodium writer; if there is no writer either, the original call is taken.
 */
@Mixin(BakedSheetGlyph.class)
public abstract class MixinDirectVertexGlyph {
    @Unique private static final int POLYDIUM_TEXT_STRIDE = 24; // position + uv + abgr

    @Shadow @Final private float left;
    @Shadow @Final private float right;
    @Shadow @Final private float up;
    @Shadow @Final private float down;
    @Shadow @Final private float u0;
    @Shadow @Final private float u1;
    @Shadow @Final private float v0;
    @Shadow @Final private float v1;

    @WrapOperation(method = "renderChar",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/client/gui/font/glyphs/BakedSheetGlyph;render(ZFFFLorg/joml/Matrix4fc;Lcom/mojang/blaze3d/vertex/VertexConsumer;IZI)V"))
    private void polydium$writeGlyphIntoTarget(BakedSheetGlyph self, boolean italic, float x, float graphicsY,
                                               float z, Matrix4fc pose, VertexConsumer builder, int color,
                                               boolean bold, int lightCoords, Operation<Void> original) {
        // 28 bytes per glyph vertex: position + abgr + uv + light
        long dst = DirectVertexBuffers.reserve(builder, GlyphVertex.FORMAT, 28, 4);
        if (dst != 0) {
            polydium$writeQuad(dst, true, italic, x, graphicsY, z, pose, color, bold, lightCoords);
            return;
        }

        // A target in the unlit text format: write the quad without light.
        dst = DirectVertexBuffers.reserve(builder, DefaultVertexFormat.POSITION_TEX_COLOR, POLYDIUM_TEXT_STRIDE, 4);
        if (dst != 0) {
            polydium$writeQuad(dst, false, italic, x, graphicsY, z, pose, color, bold, lightCoords);
            return;
        }

        // Neither: stage the whole quad once and push it, instead of four
        // separate vertex calls.
        var writer = VertexBufferWriter.tryOf(builder);
        if (writer == null) {
            original.call(self, italic, x, graphicsY, z, pose, builder, color, bold, lightCoords);
            return;
        }
        boolean light = DirectVertexBuffers.formatOf(builder) != DefaultVertexFormat.POSITION_TEX_COLOR;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long stage = stack.nmalloc(4 * 28);
            polydium$writeQuad(stage, light, italic, x, graphicsY, z, pose, color, bold, lightCoords);
            writer.push(stack, stage, 4, light
                    ? GlyphVertex.FORMAT : DefaultVertexFormat.POSITION_TEX_COLOR);
        }
    }

    @Unique
    private void polydium$writeQuad(long dst, boolean light, boolean italic, float x, float graphicsY, float z,
                                    Matrix4fc pose, int color, boolean bold, int lightCoords) {
        float x0 = x + this.left;
        float x1 = x + this.right;
        float y0 = graphicsY + this.up;
        float y1 = graphicsY + this.down;
        float m0 = italic ? 1.0F - 0.25F * this.up : 0.0F;
        float m1 = italic ? 1.0F - 0.25F * this.down : 0.0F;
        float bo = bold ? 0.1F : 0.0F;
        int abgr = ColorARGB.toABGR(color);

        long stride = light ? 28L : POLYDIUM_TEXT_STRIDE;
        polydium$put(dst, light, pose, x0 + m0 - bo, y0 - bo, z, abgr, this.u0, this.v0, lightCoords);
        polydium$put(dst + stride, light, pose, x0 + m1 - bo, y1 + bo, z, abgr, this.u0, this.v1, lightCoords);
        polydium$put(dst + 2 * stride, light, pose, x1 + m1 + bo, y1 + bo, z, abgr, this.u1, this.v1, lightCoords);
        polydium$put(dst + 3 * stride, light, pose, x1 + m0 + bo, y0 - bo, z, abgr, this.u1, this.v0, lightCoords);
    }

    @Unique
    private static void polydium$put(long dst, boolean light, Matrix4fc pose, float x, float y, float z,
                                     int abgr, float u, float v, int light2) {
        float ox = MatrixHelper.transformPositionX(pose, x, y, z);
        float oy = MatrixHelper.transformPositionY(pose, x, y, z);
        float oz = MatrixHelper.transformPositionZ(pose, x, y, z);
        if (light) {
            GlyphVertex.put(dst, ox, oy, oz, abgr, u, v, light2);
        } else {
            PositionAttribute.put(dst, ox, oy, oz);
            TextureAttribute.put(dst + 12, u, v);
            ColorAttribute.set(dst + 20, abgr);
        }
    }
}
