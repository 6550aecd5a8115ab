/*
 * Runs every call to the target's deduplicateCachePost while holding one shared lock.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_4970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "malte0811/ferritecore/impl/BlockStateCacheImpl", remap = false)
public abstract class MixinFerriteCoreCacheLock {
    @Unique
    private static final Object polydium$LOCK = new Object();

    /**
     * The lock is static and shared by all callers, so calls for different states also wait on
     * each other, and the original runs inside the lock.
     */
    @WrapMethod(method = "deduplicateCachePost")
    private static void polydium$lock(class_4970.class_4971 state, Operation<Void> original) {
        synchronized (polydium$LOCK) {
            original.call(state);
        }
    }
}
