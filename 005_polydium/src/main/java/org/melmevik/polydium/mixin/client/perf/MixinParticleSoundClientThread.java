/*
 * Intercepts the client world's sound-playing and particle-adding methods at their head. When
 * method_18854() on the client reports false, the arguments are captured in a lambda that
 * re-invokes the same method, the lambda is queued with client.execute, and the original call is
 * cancelled. The shared helper polydium$handOff both decides and schedules, and each injector
 * cancels only when it reports a hand-off. The queued call passes through the same injector again,
 * so there it must see method_18854() return true to reach the original body.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sound and particle calls made on the client world from another thread are cancelled and
 * re-issued on the client thread, where they only run if this world is still the client's world.
 */
@Mixin(value = class_638.class, priority = 1100)
public abstract class MixinParticleSoundClientThread {
    @Unique
    private boolean polydium$handOff(Runnable call) {
        class_310 client = class_310.method_1551();
        if (client.method_18854()) {
            return false;
        }

        client.execute(() -> {
            // Compared by identity when the task runs, not when it was queued: if field_1687 has
            // since become another world or null, the captured call is dropped without effect.
            if (client.field_1687 == (Object) this) {
                call.run();
            }
        });
        return true;
    }

    @Inject(method = "method_8486(DDDLnet/minecraft/class_3414;Lnet/minecraft/class_3419;FFZ)V", at = @At("HEAD"), cancellable = true)
    private void polydium$playOnClientThread(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance, CallbackInfo ci) {
        // The arguments are captured at interception time and passed through unchanged, so the
        // deferred call has the same signature and arguments as the cancelled one.
        if (polydium$handOff(() -> ((class_638) (Object) this).method_8486(x, y, z, sound, category, volume, pitch, useDistance))) {
            ci.cancel();
        }
    }

    @Inject(method = "method_55116(Lnet/minecraft/class_1297;Lnet/minecraft/class_3414;Lnet/minecraft/class_3419;FF)V", at = @At("HEAD"), cancellable = true)
    private void polydium$playEntityOnClientThread(class_1297 entity, class_3414 sound, class_3419 category, float volume, float pitch, CallbackInfo ci) {
        if (polydium$handOff(() -> ((class_638) (Object) this).method_55116(entity, sound, category, volume, pitch))) {
            ci.cancel();
        }
    }

    @Inject(method = "method_67392", at = @At("HEAD"), cancellable = true)
    private void polydium$playPlayerOnClientThread(class_3414 sound, class_3419 category, float volume, float pitch, CallbackInfo ci) {
        if (polydium$handOff(() -> ((class_638) (Object) this).method_67392(sound, category, volume, pitch))) {
            ci.cancel();
        }
    }

    @Inject(method = "method_8449(Lnet/minecraft/class_1297;Lnet/minecraft/class_1297;Lnet/minecraft/class_6880;Lnet/minecraft/class_3419;FFJ)V", at = @At("HEAD"), cancellable = true)
    private void polydium$playSeededEntityOnClientThread(class_1297 source, class_1297 entity, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed, CallbackInfo ci) {
        // The seed is passed through, so the deferred sound uses the same seed as the call that
        // was cancelled.
        if (polydium$handOff(() -> ((class_638) (Object) this).method_8449(source, entity, sound, category, volume, pitch, seed))) {
            ci.cancel();
        }
    }

    @Inject(method = "method_43207(DDDLnet/minecraft/class_3414;Lnet/minecraft/class_3419;FFZJ)V", at = @At("HEAD"), cancellable = true)
    private void polydium$playSeededOnClientThread(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance, long seed, CallbackInfo ci) {
        // Unlike the other hooks, this target is private, so the lambda reaches it through the
        // shadow below instead of through a cast to class_638.
        if (polydium$handOff(() -> method_43207(x, y, z, sound, category, volume, pitch, useDistance, seed))) {
            ci.cancel();
        }
    }

    /**
     * Declared only so the lambda above can name the private target; at runtime calls resolve to
     * class_638's own method, so the throwing body is never reached.
     */
    @Shadow
    private void method_43207(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance, long seed) {
        throw new AssertionError();
    }

    @Inject(method = "method_8406(Lnet/minecraft/class_2394;DDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void polydium$addOnClientThread(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfo ci) {
        if (polydium$handOff(() -> ((class_638) (Object) this).method_8406(parameters, x, y, z, velocityX, velocityY, velocityZ))) {
            ci.cancel();
        }
    }

    @Inject(method = "method_8466(Lnet/minecraft/class_2394;ZZDDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void polydium$addFlagsOnClientThread(class_2394 parameters, boolean force, boolean canSpawnOnMinimal, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfo ci) {
        if (polydium$handOff(() -> ((class_638) (Object) this).method_8466(parameters, force, canSpawnOnMinimal, x, y, z, velocityX, velocityY, velocityZ))) {
            ci.cancel();
        }
    }

    @Inject(method = "method_8494(Lnet/minecraft/class_2394;DDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void polydium$addAlwaysVisibleOnClientThread(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfo ci) {
        if (polydium$handOff(() -> ((class_638) (Object) this).method_8494(parameters, x, y, z, velocityX, velocityY, velocityZ))) {
            ci.cancel();
        }
    }

    @Inject(method = "method_17452(Lnet/minecraft/class_2394;ZDDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void polydium$addAlwaysVisibleFlagOnClientThread(class_2394 parameters, boolean force, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfo ci) {
        if (polydium$handOff(() -> ((class_638) (Object) this).method_17452(parameters, force, x, y, z, velocityX, velocityY, velocityZ))) {
            ci.cancel();
        }
    }
}
