/*
 * Replaces class_3885's method_17155 with a two-level cache, keyed by type and then by key, that
 * holds the id built from field_17152, the type and the key path. Each type-and-key pair builds
 * its path string once per instance, and later lookups return the same stored id object.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3885;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Caches resolved villager texture ids per type and key instead of building
 * the path string on every lookup.
 */
@Mixin(class_3885.class)
public abstract class MixinVillagerTextureCache {

	@Shadow
	@Final
	private String field_17152;

	/**
	 * The outer map is keyed by type and the inner by key. Entries are never removed, so the cache
	 * grows with every distinct pair seen.
	 */
	@Unique
	private final Map<String, Map<class_2960, class_2960>> polydium$textures = new HashMap<>();

	@Overwrite
	private class_2960 method_17155(String type, class_2960 key) {
		Map<class_2960, class_2960> textures = polydium$textures.get(type);
		if (textures == null) {
			textures = new HashMap<>();
			polydium$textures.put(type, textures);
		}

		class_2960 texture = textures.get(key);
		if (texture == null) {
			// field_17152 is final, so a cached id stays valid for the life of this instance.
			texture = key.method_45134(s -> "textures/entity/" + field_17152 + "/" + type + "/" + s + ".png");
			textures.put(key, texture);
		}

		return texture;
	}
}
