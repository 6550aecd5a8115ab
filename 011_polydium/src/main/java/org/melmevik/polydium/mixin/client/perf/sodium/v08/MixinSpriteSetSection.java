/*
 * Mixin into Sodium's RenderSection that exposes its animated-sprite array and, after each
 * render-state set or clear, tells the owning region to drop its cached sprite union.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.v08;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.perf.SpriteSet;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", remap = false)
public abstract class MixinSpriteSetSection implements SpriteSet.SectionSprites {
    @Shadow @Final private RenderRegion region;
    @Shadow private TextureAtlasSprite[] animatedSprites;

    @Override
    public TextureAtlasSprite[] polydium$animatedSprites() {
        // Returns the live field itself, which may be null.
        return animatedSprites;
    }

    /**
     * require = 0 lets loading continue if neither target method exists, though cached region
     * sprites then go stale.
     */
    @Inject(method = {"setRenderState", "clearRenderState"}, at = @At("TAIL"), require = 0)
    private void polydium$forgetRegionSprites(CallbackInfoReturnable<Boolean> cir) {
        // This check is false when the region is null or lacks the region mixin.
        if (region instanceof SpriteSet.Access access) {
            access.polydium$forgetSprites();
        }
    }
}
