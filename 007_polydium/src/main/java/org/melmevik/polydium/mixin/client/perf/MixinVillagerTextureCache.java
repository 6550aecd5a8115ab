/*
 * Replaces VillagerProfessionLayer.getIdentifier with a two-level lookup, first by type and then
 * by key, over a per-layer HashMap. The texture identifier is built from the layer's path, the
 * type and the key's path only the first time that pair is seen.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Memoizes the texture identifiers built by getIdentifier per type and key, instead of
 * formatting the path string again on every call.
 */
@Mixin(VillagerProfessionLayer.class)
public abstract class MixinVillagerTextureCache {
    @Shadow
    @Final
    private String path;

    /**
     * The outer map is keyed by type and the inner map by key. Nothing here removes entries, so
     * the map grows with each distinct pair for as long as the layer lives.
     */
    @Unique
    private final Map<String, Map<Identifier, Identifier>> polydium$textures = new HashMap<>();

    @Overwrite
    private Identifier getIdentifier(String type, Identifier key) {
        Map<Identifier, Identifier> textures = this.polydium$textures.get(type);
        if (textures == null) {
            textures = new HashMap<>();
            this.polydium$textures.put(type, textures);
        }
        Identifier texture = textures.get(key);
        if (texture == null) {
            // For example, path "x", type "y" and key path "z" give textures/entity/x/y/z.png,
            // keeping the key's namespace.
            texture = key.withPath(keyPath -> "textures/entity/" + this.path + "/" + type + "/" + keyPath + ".png");
            textures.put(key, texture);
        }
        return texture;
    }
}
