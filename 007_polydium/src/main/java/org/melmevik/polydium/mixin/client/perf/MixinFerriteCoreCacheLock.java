/*
 * Runs every call to BlockStateCacheImpl.deduplicateCachePost inside one synchronized block, so
 * calls from different threads execute one at a time. @Pseudo lets the mixin load even when that
 * class is absent.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/** Serializes FerriteCore's {@code deduplicateCachePost} calls behind a single lock. */
@Pseudo
@Mixin(targets = "malte0811.ferritecore.impl.BlockStateCacheImpl", remap = false)
public abstract class MixinFerriteCoreCacheLock {

    /**
     * The lock is static, so it is shared by all instances and callers, whatever block state is
     * passed.
     */
    @Unique private static final Object polydium$LOCK = new Object();

    @WrapMethod(method = "deduplicateCachePost")
    private static void polydium$lock(final BlockBehaviour.BlockStateBase state, final Operation<Void> original) {
        synchronized (polydium$LOCK) {
            original.call(state);
        }
    }
}
