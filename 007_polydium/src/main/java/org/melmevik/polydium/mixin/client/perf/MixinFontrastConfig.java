/*
 * Hooks the config handler's load and save. For the handler whose config class name matches the
 * one checked in polydium$fontrastChanged, it passes the current config instance to
 * FontrastCompat.configChanged. Handlers for any other config class pass through with no effect.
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

/**
 * Refreshes {@link FontrastCompat} whenever the Fontrast config is loaded or saved. The YACL
 * handler is an impl class, so the mixin targets it and filters on the config class by name.
 */
@Pseudo
@Mixin(targets = "dev.isxander.yacl3.config.v2.impl.ConfigClassHandlerImpl", remap = false)
public abstract class MixinFontrastConfig {

    @Shadow(remap = false) public abstract Class<?> configClass();
    @Shadow(remap = false) public abstract Object instance();

    /**
     * require = 0 lets mixin application go on if load or save cannot be found. The load hook
     * fires at RETURN whatever boolean load returns.
     */
    @Inject(method = "load", at = @At("RETURN"), remap = false, require = 0)
    private void polydium$fontrastLoaded(final CallbackInfoReturnable<Boolean> cir) {
        this.polydium$fontrastChanged();
    }

    @Inject(method = "save", at = @At("TAIL"), remap = false, require = 0)
    private void polydium$fontrastSaved(final CallbackInfo ci) {
        this.polydium$fontrastChanged();
    }

    @Unique
    private void polydium$fontrastChanged() {
        // Matching on the class name string means there is no compile-time reference to the config
        // class, so this check works when that class is not on the classpath.
        if (this.configClass().getName().equals("at.yedel.fontrast.config.FontrastConfig")) {
            FontrastCompat.configChanged(this.instance());
        }
    }
}
