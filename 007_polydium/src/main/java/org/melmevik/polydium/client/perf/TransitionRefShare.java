/*
 * Gives each Holder entity one cached WeakReference to itself, reused across calls, while other
 * objects get a new reference on every call.
 */
package org.melmevik.polydium.client.perf;

import java.lang.ref.WeakReference;

public final class TransitionRefShare {

    public interface Holder {
        WeakReference<Object> polydium$transitionRef();
        void polydium$setTransitionRef(WeakReference<Object> ref);
    }

    private TransitionRefShare() {}

    public static WeakReference<Object> of(Object entity) {
        if (entity instanceof Holder holder) {
            WeakReference<Object> ref = holder.polydium$transitionRef();
            // A cleared reference, or one that points at another object, is replaced.
            if (ref == null || ref.get() != entity) {
                ref = new WeakReference<>(entity);
                holder.polydium$setTransitionRef(ref);
            }
            return ref;
        }
        return new WeakReference<>(entity);
    }
}
