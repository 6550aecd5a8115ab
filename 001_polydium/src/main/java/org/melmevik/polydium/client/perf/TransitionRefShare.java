/*
 * Hands out a WeakReference to an entity, reusing the one cached on a Holder while it still points
 * at that same entity and storing a fresh one otherwise; other objects get a new reference on
 * every call.
 */
package org.melmevik.polydium.client.perf;

import java.lang.ref.WeakReference;

public final class TransitionRefShare {
    private TransitionRefShare() {
    }

    public static WeakReference<Object> of(Object entity) {
        if (entity instanceof Holder holder) {
            WeakReference<Object> ref = holder.polydium$transitionRef();
            if (ref == null || ref.get() != entity) {
                ref = new WeakReference<>(entity);
                holder.polydium$setTransitionRef(ref);
            }
            return ref;
        }
        return new WeakReference<>(entity);
    }

    public interface Holder {
        WeakReference<Object>polydium$transitionRef();

        void polydium$setTransitionRef(WeakReference<Object> ref);
    }
}
