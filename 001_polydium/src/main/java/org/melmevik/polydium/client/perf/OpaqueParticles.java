/*
 * Picks the render sheet for a particle. Three particle classes that are fully opaque with an
 * opaque sprite move off field_17827 onto TERRAIN_SHEET, which draws without blending and writes
 * depth. Every other particle keeps the sheet it was given.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1060;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3999;
import net.minecraft.class_647;
import net.minecraft.class_6734;
import net.minecraft.class_727;

/**
 * Fully opaque particles of a few never-fading kinds move from their sheet to an opaque block-atlas
 * sheet when their sprite has no translucent texel.
 */
public final class OpaqueParticles {
	/**
	 * Turns blending off and depth writes on before binding texture class_1059.field_5275 in slot
	 * 0, so particles on this sheet draw opaque and update the depth buffer.
	 */
	public static final class_3999 TERRAIN_SHEET = new class_3999() {
		@Override
		public class_287 method_18130(class_289 tesselator, class_1060 textureManager) {
			RenderSystem.disableBlend();
			RenderSystem.depthMask(true);
			RenderSystem.setShaderTexture(0, class_1059.field_5275);
			return tesselator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
		}

		@Override
		public String toString() {
			return "POLYDIUM_TERRAIN_SHEET_OPAQUE";
		}
	};

	private OpaqueParticles() {
	}

	/**
	 * Swaps only when all checks pass: the sheet is field_17827, the particle class is exactly one
	 * of the three listed (subclasses don't count), alpha is at least 1 (NaN fails), and the
	 * sprite is non-null with no translucent texel. The null test comes first, so
	 * SpriteTransparency.hasTranslucent never receives null.
	 */
	public static class_3999 renderType(class_3999 type, class_1058 sprite, float alpha, Class<?> particleClass) {
		boolean neverFades = particleClass == class_727.class
			|| particleClass == class_647.class
			|| particleClass == class_6734.class;
		return type == class_3999.field_17827
			&& neverFades
			&& alpha >= 1.0F
			&& sprite != null
			&& !SpriteTransparency.hasTranslucent(sprite)
			? TERRAIN_SHEET : type;
	}
}
