/*
 * Reuses CallbackInfo objects on the render thread through a fixed 64-slot stack indexed by depth:
 * acquire returns the slot at depth and moves up, and release moves down only if it is given the
 * top instance. A reused instance is reset by writing its private cancelled field through a
 * VarHandle. Calls off the render thread, past 64 nested levels or without the handle get a fresh
 * object. Calls must be paired in nested order.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pools {@link CallbackInfo} instances for injectors running on the render thread. The pool is a
 * stack: {@link #release} pops only the top instance, so nested callbacks each get their own.
 */
public final class CallbackInfoPool {
    // null when the cancelled field cannot be reached; pooling is then switched off
    private static final VarHandle CANCELLED = cancelledHandle();
    private static final CallbackInfo[] POOL = new CallbackInfo[64];
    /**
     * Number of pooled instances currently handed out; changed only on the render thread.
     */
    private static int depth;

    private CallbackInfoPool() {
    }

    private static VarHandle cancelledHandle() {
        try {
            return MethodHandles.privateLookupIn(CallbackInfo.class, MethodHandles.lookup()).findVarHandle(CallbackInfo.class, "cancelled", boolean.class);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    public static CallbackInfo acquire(String id) {
        if (CANCELLED == null || depth == POOL.length || !RenderSystem.isOnRenderThread()) {
            return new CallbackInfo(id, true);
        }

        CallbackInfo info = POOL[depth];
        // Ids are compared by reference, so only the same String instance reuses a slot; any other
        // id replaces the slot's object.
        if (info != null && info.getId() == id) {
            CANCELLED.set(info, false);
        } else {
            POOL[depth] = info = new CallbackInfo(id, true);
        }
        depth++;
        return info;
    }

    public static boolean release(CallbackInfo info) {
        // A fresh, unpooled instance never matches the top slot, so depth stays the same. For
        // example, at depth 64 acquire returns a new object, and releasing it leaves depth at 64.
        if (depth > 0 && POOL[depth - 1] == info) {
            depth--;
        }
        // The flag stays as set until the next acquire of this slot resets it, so it can still be
        // read after depth drops.
        return info.isCancelled();
    }
}
