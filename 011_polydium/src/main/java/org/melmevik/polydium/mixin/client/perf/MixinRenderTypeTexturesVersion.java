/*
 * Adds an instance counter to class_1060 that is bumped on entry to three target methods and read
 * through TextureManagerVersion, so callers can compare a saved value against the current one.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1060;

import org.melmevik.polydium.client.perf.TextureManagerVersion;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stamps {@link TextureManagerVersion}: texture manager changes bump it so stale lookups are never reused. */
@Mixin(class_1060.class)
public abstract class MixinRenderTypeTexturesVersion implements TextureManagerVersion {
    /**
     * Starts at zero and wraps to negative after 2^31-1 increments, like any Java int.
     */
    @Unique
    private int polydium$version;

    @Inject(method = {"method_4616", "method_4615", "close"}, at = @At("HEAD"))
    private void polydium$changeTextures(CallbackInfo ci) {
        // Injected at HEAD, so the bump happens before the target body runs, even if that body
        // later throws.
        this.polydium$version++;
    }

    @Override
    public int polydium$getVersion() {
        return this.polydium$version;
    }
}
