/*
 * Adds two ints to every palette container, exposed through ParticleAirCollision.Reach. The
 * version is incremented after method_12322, method_12336 and method_12326 return, and by any
 * outside caller of bumpPaletteVersion. A reader that notes the version and later sees a different
 * value therefore knows the data changed in between. The reach code is a slot that setReachCode
 * overwrites and reachCode returns, with no checks here.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.lang.invoke.VarHandle;

import net.minecraft.class_2841;

import org.melmevik.polydium.client.perf.ParticleAirCollision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Keeps a palette version, bumped on every change to the container, and a cached reach code for
// ParticleAirCollision.
@Mixin(class_2841.class)
public abstract class MixinParticleCollisionReach implements ParticleAirCollision.Reach {

    @Unique
    private int polydium$paletteVersion;

    /**
     * Holds -1 until setReachCode stores something.
     */
    @Unique
    private int polydium$reachCode = -1;

    @Override
    public int polydium$paletteVersion() {
        return polydium$paletteVersion;
    }

    @Override
    public int polydium$reachCode() {
        return polydium$reachCode;
    }

    @Override
    public void polydium$setReachCode(int code) {
        polydium$reachCode = code;
    }

    @Override
    public void polydium$bumpPaletteVersion() {
        // Orders the preceding data writes before the version change
        VarHandle.releaseFence();
        // The release fence comes before the increment, so the container writes that led to this
        // bump are ordered before the new version value is written.
        polydium$paletteVersion++;
    }

    // Sets the sign bit to mark the container as detached
    @Override
    public void polydium$detachPaletteVersion() {
        VarHandle.releaseFence();
        // The OR sets bit 31 and keeps the low 31 bits, so the version becomes negative and a
        // second detach changes nothing further.
        polydium$paletteVersion |= 0x80000000;
    }

    /**
     * Every hook runs at RETURN, after the write it covers, so the version never changes before
     * the data does.
     */
    @Inject(method = "method_12322(ILjava/lang/Object;)V", at = @At("RETURN"))
    private void polydium$bumpOnSet(CallbackInfo ci) {
        polydium$bumpPaletteVersion();
    }

    @Inject(method = "method_12336(ILjava/lang/Object;)Ljava/lang/Object;", at = @At("RETURN"))
    private void polydium$bumpOnGetAndSet(CallbackInfoReturnable<Object> cir) {
        polydium$bumpPaletteVersion();
    }

    @Inject(method = "method_12326", at = @At("RETURN"))
    private void polydium$bumpOnRead(CallbackInfo ci) {
        polydium$bumpPaletteVersion();
    }
}
