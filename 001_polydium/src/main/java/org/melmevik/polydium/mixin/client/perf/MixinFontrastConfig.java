/*
 * Hooks the YACL config handler so the font compat class is told about one specific config class
 * whenever it is loaded or saved; other configs pass through without effect.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.melmevik.polydium.compat.FontrastCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev/isxander/yacl3/config/v2/impl/ConfigClassHandlerImpl", remap = false)
public abstract class MixinFontrastConfig {
    @Shadow(remap = false)
    public abstract Class<?> configClass();

    @Shadow(remap = false)
    public abstract Object instance();

    // Tells the Fontrast compat about its config whenever YACL loads or saves it
    @Inject(method = "load", at = @At("RETURN"), remap = false, require = 0)
    private void polydium$fontrastLoaded(CallbackInfoReturnable<Boolean> cir) {
        this.polydium$fontrastChanged();
    }

    /**
     * require = 0 on both hooks means a target method that doesn't match is skipped without error.
     */
    @Inject(method = "save", at = @At("TAIL"), remap = false, require = 0)
    private void polydium$fontrastSaved(CallbackInfo ci) {
        this.polydium$fontrastChanged();
    }

    @Unique
    private void polydium$fontrastChanged() {
        // Matches by class name string, so no compile-time link to that config class is needed;
        // instance() is handed over as a plain Object.
        if (this.configClass().getName().equals("at.yedel.fontrast.config.FontrastConfig")) {
            FontrastCompat.configChanged(this.instance());
        }
    }
}
