/*
 * Adds per-state bake bookkeeping to ItemStackRenderState through GuiItemBake.Access: a bit set of
 * baked flags and a glint sprite. The flags return to zero when the state is cleared, and while
 * any flag is set, isAnimated also consults GuiItemBake.animated.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStackRenderState.class)
public class MixinGuiItemBakeState implements GuiItemBake.Access {
    @Unique private int polydium$baked;

    @Unique private TextureAtlasSprite polydium$glintSprite;

    @Override
    public void polydium$bake(int flags) {
        // Flags only accumulate by OR: baking 1 and then 2 leaves 3, and only clear() resets them.
        polydium$baked |= flags;
    }

    @Override
    public int polydium$baked() {
        return polydium$baked;
    }

    @Override
    public void polydium$setGlintSprite(TextureAtlasSprite sprite) {
        polydium$glintSprite = sprite;
    }

    @Override
    public TextureAtlasSprite polydium$glintSprite() {
        return polydium$glintSprite;
    }

    @Inject(method = "clear", at = @At("TAIL"))
    private void polydium$clearBaked(CallbackInfo ci) {
        // This runs after the vanilla clear; the glint sprite is not reset here.
        polydium$baked = 0;
    }

    @ModifyReturnValue(method = "isAnimated", at = @At("RETURN"))
    private boolean polydium$bakedAnimated(boolean original) {
        // Because && binds tighter than ||, a vanilla true is kept, and GuiItemBake.animated is
        // called only when some flag is set.
        return original || polydium$baked != 0 && GuiItemBake.animated((ItemStackRenderState) (Object) this);
    }
}
