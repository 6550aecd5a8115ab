/*
 * Gives the manager's SpriteSet code read access to a region's per-section animated sprite arrays.
 * It also calls SpriteSet.invalidate after any section's render state is set or cleared, so the
 * manager's sprite cache can be rebuilt.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.perf.SpriteSet;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class MixinSpriteSetRegion implements SpriteSet.Access {

    @Shadow
    @Final
    private TextureAtlasSprite[][] animatedSprites;

    @Override
    public TextureAtlasSprite[] polydium$sectionSprites(final int sectionIndex) {
        // Returns the region's own array, not a copy; callers only read it.
        return animatedSprites[sectionIndex];
    }

    @Override
    public void polydium$forgetSprites() {
        SpriteSet.invalidate();
    }

    /**
     * TAIL, so invalidation follows the finished change; with require = 0, a missing target only
     * skips the hook.
     */
    @Inject(method = {"setSectionRenderState", "clearSectionRenderState"}, at = @At("TAIL"), require = 0)
    private void polydium$forgetSpritesOnChange(final CallbackInfo ci) {
        polydium$forgetSprites();
    }
}
