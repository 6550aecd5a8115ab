/*
 * Gives every Entity a weak-reference slot through the getter and setter of
 * TransitionRefShare.Holder, so the referent can still be garbage collected while the entity keeps
 * the slot.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.Entity;

import org.melmevik.polydium.client.perf.TransitionRefShare;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Entity.class)
public class MixinTransitionRefHolder implements TransitionRefShare.Holder {
    /**
     * This is null until a reference is set, so callers must handle both a null slot and a cleared
     * reference.
     */
    @Unique
    private WeakReference<Object> polydium$transitionRef;

    @Override
    public WeakReference<Object> polydium$transitionRef() {
        return polydium$transitionRef;
    }

    @Override
    public void polydium$setTransitionRef(WeakReference<Object> ref) {
        polydium$transitionRef = ref;
    }
}
