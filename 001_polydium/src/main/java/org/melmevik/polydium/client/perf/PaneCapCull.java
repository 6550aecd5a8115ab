/*
 * Supplies cull faces for the flat caps and full-height centre post of pane and bar models.
 * capFace matches the element geometry, and cullFace keeps its answer only while every listed
 * template model comes from the vanilla pack. A foreign model makes cullFace return null, and
 * standDown logs that once per run.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.LoggerFactory;

/**
 * Gives the top and bottom faces of the centre post of pane and bar models a cull face, but only
 * while every pane and bar template model comes from the vanilla pack. Otherwise it stands down
 * and logs the first foreign model once.
 */
public final class PaneCapCull {
	private static final String[] TEMPLATES = {
		"template_glass_pane_post", "template_glass_pane_side", "template_glass_pane_side_alt",
		"template_bars_cap", "template_bars_post_ends", "template_bars_side", "template_bars_side_alt",
		"iron_bars_cap", "iron_bars_post_ends", "iron_bars_side", "iron_bars_side_alt"
	};
	private static boolean logged;

	private PaneCapCull() {
	}

	/**
	 * Only field_11052-axis faces of elements spanning exactly 7 to 9 on x and z qualify. A full 0
	 * to 16 element culls on its own face. A zero-height element at y 16 or y 0, within 0.01,
	 * culls only toward field_11036 or field_11033 respectively.
	 */
	public static class_2350 capFace(float fromX, float fromY, float fromZ,
		float toX, float toY, float toZ, class_2350 face) {
		if (face.method_10166() != class_2350.class_2351.field_11052
			|| fromX != 7.0F || toX != 9.0F || fromZ != 7.0F || toZ != 9.0F) return null;
		if (fromY == 0.0F && toY == 16.0F) return face;
		if (fromY != toY) return null;
		if (face == class_2350.field_11036 && fromY >= 15.99F) return face;
		if (face == class_2350.field_11033 && fromY <= 0.01F) return face;
		return null;
	}

	public static class_2350 cullFace(float fromX, float fromY, float fromZ,
		float toX, float toY, float toZ, class_2350 face) {
		// The geometry test runs first, so the resource lookups happen only for matching faces.
		class_2350 culled = capFace(fromX, fromY, fromZ, toX, toY, toZ, face);
		return culled != null && vanillaModels() ? culled : null;
	}

	private static boolean vanillaModels() {
		class_310 client = class_310.method_1551();
		// Without a client there are no resources to check, so nothing is culled.
		if (client == null) return false;
		class_3300 resources = client.method_1478();
		for (String template : TEMPLATES) {
			String path = "models/block/" + template + ".json";
			// A missing model counts as vanilla. Nothing is cached, so each call re-checks every
			// template.
			String pack = resources.method_14486(class_2960.method_60656(path))
				.map(class_3298::method_14480)
				.orElse("vanilla");
			if (!"vanilla".equals(pack)) {
				return standDown(path + " comes from pack " + pack);
			}
		}
		return true;
	}

	/**
	 * logged is never reset, so only the first stand-down reason is logged. The method always
	 * returns false.
	 */
	private static boolean standDown(String reason) {
		if (!logged) {
			logged = true;
			LoggerFactory.getLogger("polydium/perf").debug("PaneCapCull stands down: {}", reason);
		}
		return false;
	}
}
