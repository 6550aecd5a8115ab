/*
 * Mixin into Sodium's RenderRegion that lazily gathers the distinct animated sprites of all its
 * sections into one cached array. Each section's sprites come from MixinSpriteSetSection, which
 * also calls polydium$forgetSprites whenever a section's render state changes, so the cache is
 * rebuilt on the next request.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.v08;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.perf.SpriteSet;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Unique animated sprites per Sodium chunk region. Binds to the Sodium 0.8 names.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class MixinSpriteSetRegion implements SpriteSet.Access {
    @Shadow @Final private RenderSection[] sections;

    /**
     * Cached union of the sections' sprites; null means it must be rebuilt.
     */
    @Unique private TextureAtlasSprite[] polydium$sprites;

    @Override
    public TextureAtlasSprite[] polydium$uniqueSprites() {
        TextureAtlasSprite[] unique = polydium$sprites;
        if (unique == null) {
            // Identity-based set, so a sprite shared by sections [A, B] and [B] appears once;
            // array order is not defined.
            ReferenceOpenHashSet<TextureAtlasSprite> set = new ReferenceOpenHashSet<>();
            for (RenderSection section : sections) {
                // Empty slots in the region's section array are skipped.
                if (section != null) {
                    // This cast only works because MixinSpriteSetSection makes RenderSection
                    // implement SectionSprites.
                    SpriteSet.add(set, ((SpriteSet.SectionSprites) section).polydium$animatedSprites());
                }
            }
            // A region with no animated sprites caches a zero-length array, which is non-null, so
            // it is not rebuilt until forgotten.
            polydium$sprites = unique = set.toArray(new TextureAtlasSprite[0]);
        }
        return unique;
    }

    @Override
    public void polydium$forgetSprites() {
        // Drop the cached array so it is rebuilt on next use.
        polydium$sprites = null;
        SpriteSet.invalidate();
    }
}
