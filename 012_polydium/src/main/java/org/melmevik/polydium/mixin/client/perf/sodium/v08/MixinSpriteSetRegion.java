/*
 * Gives SpriteSet access to a region's sections: a section index picks an entry from the region's
 * section array, and that section's animated sprites are fetched through the
 * SpriteSet.SectionSprites interface it is cast to.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.v08;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.perf.SpriteSet;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/** Region end of {@link SpriteSet}. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class MixinSpriteSetRegion implements SpriteSet.Access {

    @Shadow @Final private RenderSection[] sections;

    @Override
    public TextureAtlasSprite[] polydium$sectionSprites(final int section) {
        final RenderSection render = sections[section];
        // An empty slot returns null rather than an empty array, so callers must check.
        return render != null ? ((SpriteSet.SectionSprites) render).polydium$animatedSprites() : null;
    }

    @Override
    public void polydium$forgetSprites() {
        // Invalidation is global to SpriteSet, not limited to this region.
        SpriteSet.invalidate();
    }

}
