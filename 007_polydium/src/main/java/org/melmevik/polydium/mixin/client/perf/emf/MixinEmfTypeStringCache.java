/*
 * Memoizes typeString() on EMF's entity render state reference. The constructor hook calls
 * typeString() once, which routes through the wrapper and fills the cached field. Later calls
 * return the stored string without running the original body.
 */
package org.melmevik.polydium.mixin.client.perf.emf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "traben.entity_model_features.models.animation.state.EMFEntityRenderStateViaReference", remap = false)
public abstract class MixinEmfTypeStringCache {

    @Shadow
    public abstract String typeString();

    @Unique
    private String polydium$typeString;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void polydium$readTypeString(@Coerce Object state, CallbackInfo ci) {
        // When the constructor's state argument is null, the warm-up call is skipped. The cache
        // then fills on the first outside call instead.
        if (state != null)
            typeString();
    }

    @WrapMethod(method = "typeString", remap = false, require = 0)
    private String polydium$inline$cachedTypeString(Operation<String> original) {
        String typeString = this.polydium$typeString;
        // Only a non-null result is cached. If the original returns null, it is called again on
        // every lookup.
        if (typeString == null) {
            typeString = original.call();
            polydium$typeString = typeString;
        }
        return typeString;
    }
}
