/*
 * Writes each text glyph's quad straight into the vertex consumer's memory when possible. The call
 * to render inside renderChar is wrapped and tries three paths in order: a direct reservation in
 * the lit GlyphVertex format, a direct reservation in the unlit POSITION_TEX_COLOR format, and
 * finally a stack buffer pushed through Sodium's VertexBufferWriter. Only when the builder has no
 * writer does the original render run. All paths share writeQuad, which computes the four corners
 * and hands each one to put for transforming and packing.
 */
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
 * Allow Sodium's scratch path to write into Minecraft's current text batch
 * allocation, saving both the intermediate buffer and second copy.
 */
@Mixin(BakedSheetGlyph.class)
public abstract class MixinDirectVertexGlyph {
    /**
     * Unlit vertex size: put writes position at 0, texture at 12 and color at 20, ending at 24.
     * The lit layout adds one float-sized field, for 28.
     */
    @Unique
    private static final int POLYDIUM_TEXT_STRIDE = 24;

    @Final
    @Shadow
    private float left;

    @Final
    @Shadow
    private float right;

    @Final
    @Shadow
    private float up;

    @Final
    @Shadow
    private float down;

    @Final
    @Shadow
    private float u0;

    @Final
    @Shadow
    private float u1;

    @Final
    @Shadow
    private float v0;

    @Final
    @Shadow
    private float v1;

	@WrapOperation(
		method = "renderChar",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/gui/font/glyphs/BakedSheetGlyph;render(ZFFFLorg/joml/Matrix4fc;Lcom/mojang/blaze3d/vertex/VertexConsumer;IZI)V"
		)
	)
	private void polydium$writeGlyphIntoTarget(
		BakedSheetGlyph glyph,
		boolean italic,
		float x,
		float y,
		float z,
		Matrix4fc pose,
		VertexConsumer builder,
		int color,
		boolean bold,
		int light,
		Operation<Void> original
	) {
		long pointer = DirectVertexBuffers.reserve(builder, GlyphVertex.FORMAT, POLYDIUM_TEXT_STRIDE + Float.BYTES, 4);
		if (pointer != 0L) {
			polydium$writeQuad(pointer, true, italic, x, y, z, pose, color, bold, light);
			return;
		}

		pointer = DirectVertexBuffers.reserve(builder, DefaultVertexFormat.POSITION_TEX_COLOR, POLYDIUM_TEXT_STRIDE, 4);
		if (pointer != 0L) {
			polydium$writeQuad(pointer, false, italic, x, y, z, pose, color, bold, light);
			return;
		}

		VertexBufferWriter writer = VertexBufferWriter.tryOf(builder);
		if (writer == null) {
			original.call(glyph, italic, x, y, z, pose, builder, color, bold, light);
			return;
		}

		// Anything other than POSITION_TEX_COLOR is written lit, so the pushed format always
		// matches the layout writeQuad produced.
		boolean lit = DirectVertexBuffers.formatOf(builder) != DefaultVertexFormat.POSITION_TEX_COLOR;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// 112 bytes holds four vertices at the larger 28-byte stride, so either layout fits.
			long buffer = stack.nmalloc(112);
			polydium$writeQuad(buffer, lit, italic, x, y, z, pose, color, bold, light);
			writer.push(stack, buffer, 4, lit ? GlyphVertex.FORMAT : DefaultVertexFormat.POSITION_TEX_COLOR);
		}
	}

    @Unique
    private void polydium$writeQuad(
        long pointer,
        boolean lit,
        boolean italic,
        float x,
        float y,
        float z,
        Matrix4fc pose,
        int color,
        boolean bold,
        int light
    ) {
        float x1 = x + left;
        float x2 = x + right;
        float h1 = y + up;
        float h2 = y + down;
        // Italic shear shifts each edge by an amount based on its own height: with up = -8, the
        // top edge moves right by 1 - 0.25 × -8 = 3.
        float w1 = italic ? 1.0f - 0.25f * up : 0.0f;
        float w2 = italic ? 1.0f - 0.25f * down : 0.0f;
        // Bold grows the quad by 0.1 on each side: x1 and h1 shrink by the offset while x2 and h2
        // grow by it.
        float offset = bold ? 0.1f : 0.0f;
        int abgr = ColorARGB.toABGR(color);
        // Must match the stride given to reserve: 28 for the lit path (24 + Float.BYTES) and 24
        // otherwise.
        long stride = lit ? POLYDIUM_TEXT_STRIDE + Float.BYTES : POLYDIUM_TEXT_STRIDE;

        // Corners go left-up, left-down, right-down, right-up, each one stride further on, pairing
        // u0/u1 with left/right and v0/v1 with up/down.
        polydium$put(pointer, lit, pose, x1 + w1 - offset, h1 - offset, z, abgr, u0, v0, light);
        polydium$put(pointer + stride, lit, pose, x1 + w2 - offset, h2 + offset, z, abgr, u0, v1, light);
        polydium$put(pointer + stride + stride, lit, pose, x2 + w2 + offset, h2 + offset, z, abgr, u1, v1, light);
        polydium$put(pointer + stride + stride + stride, lit, pose, x2 + w1 + offset, h1 - offset, z, abgr, u1, v0, light);
    }

	@Unique
	private static void polydium$put(long pointer, boolean lit, Matrix4fc pose, float x, float y, float z, int color, float u, float v, int light) {
		// Each corner is transformed by the pose before packing, so the stored positions are
		// already in the pose's space.
		float xt = MatrixHelper.transformPositionX(pose, x, y, z);
		float yt = MatrixHelper.transformPositionY(pose, x, y, z);
		float zt = MatrixHelper.transformPositionZ(pose, x, y, z);
		if (lit) {
			GlyphVertex.put(pointer, xt, yt, zt, color, u, v, light);
		} else {
			PositionAttribute.put(pointer, xt, yt, zt);
			TextureAttribute.put(pointer + 12L, u, v);
			ColorAttribute.set(pointer + 20L, color);
		}
	}
}
