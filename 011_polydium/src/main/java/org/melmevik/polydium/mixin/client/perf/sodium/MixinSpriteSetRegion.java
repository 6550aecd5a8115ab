/*
 * Gives each render region a lazily built array of the distinct animated sprites across all its
 * sections, which the sprite set collector reads through SpriteSet.Access. At the end of each
 * section render state set or clear, the array is dropped and the shared SpriteSet generation is
 * invalidated. The next read then rebuilds the array, and the collector notices the generation
 * change and rebuilds its frozen set.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.perf.SpriteSet;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The per-region set of unique animated sprites, cached until a
 * section's render state in the region changes.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class MixinSpriteSetRegion implements SpriteSet.Access {
    @Shadow
    @Final
    private TextureAtlasSprite[][] animatedSprites;

    /**
     * Null means not built or stale; the next read rebuilds it.
     */
    @Unique
    private TextureAtlasSprite[] polydium$sprites;

    @Override
    public TextureAtlasSprite[] polydium$uniqueSprites() {
        TextureAtlasSprite[] sprites = polydium$sprites;

        if (sprites == null) {
            ReferenceOpenHashSet<TextureAtlasSprite> unique = new ReferenceOpenHashSet<>();

            // Merging through a reference set means a sprite used by several sections appears
            // once.
            for (TextureAtlasSprite[] sectionSprites : animatedSprites) {
                SpriteSet.add(unique, sectionSprites);
            }

            sprites = unique.toArray(new TextureAtlasSprite[0]);
            polydium$sprites = sprites;
        }

        return sprites;
    }

    @Override
    public void polydium$forgetSprites() {
        polydium$sprites = null;
        // Dropping only this region's array is not enough, because the collector caches a union
        // across regions; invalidating the generation makes its key check fail.
        SpriteSet.invalidate();
    }

    /**
     * Drops the cached sprite set and bumps the shared generation whenever
     * a section's render state is set or cleared.
     */
    @Inject(
            method = {"setSectionRenderState", "clearSectionRenderState"},
            at = @At("TAIL"),
            require = 0)
    private void polydium$forgetSpritesOnChange(CallbackInfo ci) {
        polydium$forgetSprites();
    }
}
