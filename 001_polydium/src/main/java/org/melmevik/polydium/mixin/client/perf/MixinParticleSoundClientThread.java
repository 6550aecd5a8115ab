/*
 * Gives every sound and particle entry point of class_638 listed here a HEAD hook that calls
 * polydium$handOff, passing a lambda that re-invokes the same method with the same arguments. When
 * method_18854 returns true, handOff returns false and the original body runs. Otherwise the
 * lambda is queued with client.execute and the hook cancels the original call. The queued call
 * passes through the same hook again and relies on method_18854 being true by then, otherwise it
 * would be queued again. The priority of 1100, against the default of 1000, sets this mixin's
 * order among others on class_638.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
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
 * Sound and particle calls made on the level from another thread are re-run on the client thread
 * instead; calls already on the client thread are left untouched.
 */
@Mixin(value = class_638.class, priority = 1100)
public abstract class MixinParticleSoundClientThread {
    /**
     * Returns true only when the call was queued, and every caller cancels on true. The lambda
     * captures the argument references as they were at the time of the original call.
     */
    @Unique
    private boolean polydium$handOff(Runnable call) {
        class_310 client = class_310.method_1551();
        // When method_18854 reports true, nothing is queued, and false tells the caller to let the
        // original body run.
        if (client.method_18854()) return false;
        // only run if this level is still the client's current level by then
        client.execute(() -> { if (client.field_1687 == (Object) this) call.run(); });
        return true;
    }

    @Inject(method = "method_8486(DDDLnet/minecraft/class_3414;Lnet/minecraft/class_3419;FFZ)V", at = @At("HEAD"), cancellable = true)
    private void polydium$playOnClientThread(double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch, boolean distanceDelay, CallbackInfo ci) {
        // The lambda casts this to class_638 and calls the public method, which enters this hook
        // again. ci.cancel() skips the original body only when the call was queued.
        if (this.polydium$handOff(() -> ((class_638) (Object) this).method_8486(x, y, z, sound, source, volume, pitch, distanceDelay))) ci.cancel();
    }

    @Inject(method = "method_55116(Lnet/minecraft/class_1297;Lnet/minecraft/class_3414;Lnet/minecraft/class_3419;FF)V", at = @At("HEAD"), cancellable = true)
    private void polydium$playEntityOnClientThread(class_1297 entity, class_3414 sound, class_3419 source, float volume, float pitch, CallbackInfo ci) {
        if (this.polydium$handOff(() -> ((class_638) (Object) this).method_55116(entity, sound, source, volume, pitch))) ci.cancel();
    }

    @Inject(method = "method_8449(Lnet/minecraft/class_1657;Lnet/minecraft/class_1297;Lnet/minecraft/class_6880;Lnet/minecraft/class_3419;FFJ)V", at = @At("HEAD"), cancellable = true)
    private void polydium$playSeededEntityOnClientThread(class_1657 except, class_1297 entity, class_6880<class_3414> sound, class_3419 source, float volume, float pitch, long seed, CallbackInfo ci) {
        if (this.polydium$handOff(() -> ((class_638) (Object) this).method_8449(except, entity, sound, source, volume, pitch, seed))) ci.cancel();
    }

    @Inject(method = "method_43207(DDDLnet/minecraft/class_3414;Lnet/minecraft/class_3419;FFZJ)V", at = @At("HEAD"), cancellable = true)
    private void polydium$playSeededOnClientThread(double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch, boolean distanceDelay, long seed, CallbackInfo ci) {
        // method_43207 is reached through the @Shadow declaration below rather than through a
        // cast, because it is declared private.
        if (this.polydium$handOff(() -> this.method_43207(x, y, z, sound, source, volume, pitch, distanceDelay, seed))) ci.cancel();
    }

    /**
     * The body never runs, because Mixin binds this declaration to the target's own method_43207.
     * The AssertionError is there only so the method has a body that compiles.
     */
    @Shadow
    private void method_43207(double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch, boolean distanceDelay, long seed) { throw new AssertionError(); }

    @Inject(method = "method_8406(Lnet/minecraft/class_2394;DDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void polydium$addOnClientThread(class_2394 particle, double x, double y, double z, double xd, double yd, double zd, CallbackInfo ci) {
        // Particle adds follow the same pattern: the position and velocity doubles and any boolean
        // flags are captured and replayed unchanged.
        if (this.polydium$handOff(() -> ((class_638) (Object) this).method_8406(particle, x, y, z, xd, yd, zd))) ci.cancel();
    }

    @Inject(method = "method_8466(Lnet/minecraft/class_2394;ZZDDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void polydium$addFlagsOnClientThread(class_2394 particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, double xd, double yd, double zd, CallbackInfo ci) {
        if (this.polydium$handOff(() -> ((class_638) (Object) this).method_8466(particle, overrideLimiter, alwaysShow, x, y, z, xd, yd, zd))) ci.cancel();
    }

    @Inject(method = "method_8494(Lnet/minecraft/class_2394;DDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void polydium$addAlwaysVisibleOnClientThread(class_2394 particle, double x, double y, double z, double xd, double yd, double zd, CallbackInfo ci) {
        if (this.polydium$handOff(() -> ((class_638) (Object) this).method_8494(particle, x, y, z, xd, yd, zd))) ci.cancel();
    }

    @Inject(method = "method_17452(Lnet/minecraft/class_2394;ZDDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void polydium$addAlwaysVisibleFlagOnClientThread(class_2394 particle, boolean overrideLimiter, double x, double y, double z, double xd, double yd, double zd, CallbackInfo ci) {
        if (this.polydium$handOff(() -> ((class_638) (Object) this).method_17452(particle, overrideLimiter, x, y, z, xd, yd, zd))) ci.cancel();
    }
}
