package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Coalesces the client event loop's wake-ups: after one {@code schedule}
 * unparks the thread, further posts skip {@code LockSupport.unpark} until
 * {@code pollTask} runs again and re-arms the wake.
 */
@Mixin(BlockableEventLoop.class)
public abstract class MixinTaskWakeCoalesce {

    @Unique
    private final AtomicBoolean polydium$wakePending = new AtomicBoolean();

    @WrapWithCondition(method = "schedule", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/locks/LockSupport;unpark(Ljava/lang/Thread;)V"))
    private boolean polydium$wakeOnce(Thread thread) {
        // only the first post after the loop re-arms needs the unpark;
        // other event loops keep one wake per post
        return !((Object) this instanceof Minecraft) || this.polydium$wakePending.compareAndSet(false, true);
    }

    @Inject(method = "pollTask", at = @At("HEAD"))
    private void polydium$rearmWake(CallbackInfoReturnable<Boolean> cir) {
        if (this.polydium$wakePending.get()) {
            this.polydium$wakePending.set(false);
        }
    }
}
