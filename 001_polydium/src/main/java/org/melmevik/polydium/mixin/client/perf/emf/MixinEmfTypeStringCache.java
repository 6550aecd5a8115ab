/*
 * Caches the result of typeString() in a per-instance field, so the wrapped original runs at most
 * once per object when it returns non-null. The constructor hook calls typeString() through the
 * wrapper, which fills the cache before any outside use whenever the entity reference argument is
 * non-null.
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

/**
 * Optional optimisation for Entity Model Features (pseudo-mixin, require = 0):
 * EMFEntityRenderStateViaReference.typeString() is computed once and then returned from a
 * field. The constructor warms the cache when an entity reference is present.
 */
@Pseudo
@Mixin(targets = "traben/entity_model_features/models/animation/state/EMFEntityRenderStateViaReference", remap = false)
public abstract class MixinEmfTypeStringCache {

    /**
     * Shadowed so the constructor hook can call typeString(), and that call goes through the
     * wrapper below.
     */
    @Shadow
    public abstract String typeString();

    @Unique
    private String polydium$typeString;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void polydium$readTypeString(@Coerce Object mobEntityReference, CallbackInfo ci) {
        if (mobEntityReference != null) {
            this.typeString();
        }
    }

    @WrapMethod(method = "typeString", remap = false, require = 0)
    private String polydium$inline$cachedTypeString(Operation<String> original) {
        String result = this.polydium$typeString;
        // A null result is never stored, so an original that returns null runs again on every
        // call.
        if (result == null) {
            this.polydium$typeString = result = original.call();
        }
        return result;
    }
}
