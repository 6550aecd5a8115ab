/*
 * Stops repeated LockSupport.unpark calls from method_18858 on the class_310 executor. An
 * AtomicBoolean marks a wake as pending until method_16075 runs, and every other executor unparks
 * as before.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1255;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the client executor, skips further unparks while one wake is still
 * pending; the flag is cleared when the executor runs a task.
 */
@Mixin(class_1255.class)
public abstract class MixinTaskWakeCoalesce {

	@Unique
	private final AtomicBoolean polydium$wakePending = new AtomicBoolean();

	@WrapWithCondition(method = "method_18858", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/locks/LockSupport;unpark(Ljava/lang/Thread;)V"))
	private boolean polydium$wakeOnce(Thread thread) {
		// Only the caller that flips the flag from false to true unparks, so concurrent submitters
		// send at most one wake until it is rearmed.
		return !((Object) this instanceof class_310) || polydium$wakePending.compareAndSet(false, true);
	}

	@Inject(method = "method_16075", at = @At("HEAD"))
	private void polydium$rearmWake(CallbackInfoReturnable<Boolean> cir) {
		// Reading first skips the write when no wake is pending.
		if (polydium$wakePending.get()) polydium$wakePending.set(false); // last wake was consumed by running a task
	}
}
