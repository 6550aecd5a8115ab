package org.melmevik.polydium.mixin.client.perf;

import org.melmevik.polydium.client.perf.FontGeneration;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Invalidates the cached font provider whenever the font generation has changed since it was last seen, checked each
// time effect() is called.
@Mixin(targets = "net.minecraft.client.gui.font.FontManager$CachedFontProvider")
public abstract class MixinFontProviderInvalidate {
    @Shadow
    public abstract void invalidate();

    @Unique
    private int polydium$generation;

    @Inject(method = "effect", at = @At("HEAD"))
    private void polydium$invalidateOnOptionChange(final CallbackInfoReturnable<?> cir) {
        final int generation = FontGeneration.get();
        if (this.polydium$generation != generation) {
            this.polydium$generation = generation;
            this.invalidate();
        }
    }
}
