/*
 * Adds one field to each entity and exposes it through the holder getter and setter. It is null
 * until set, and its referent may be collected, so callers must check both.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.lang.ref.WeakReference;

import net.minecraft.class_1297;

import org.melmevik.polydium.client.perf.TransitionRefShare;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores a weak transition reference on each entity.
 */
@Mixin(class_1297.class)
public class MixinTransitionRefHolder implements TransitionRefShare.Holder {
    @Unique
    private WeakReference<Object> polydium$transitionRef;

    @Override
    public WeakReference<Object> polydium$transitionRef() {
        return this.polydium$transitionRef;
    }

    @Override
    public void polydium$setTransitionRef(WeakReference<Object> ref) {
        this.polydium$transitionRef = ref;
    }
}
