/*
 * Stores two ints on every PalettedContainer: a version that changes after each set, getAndSet and
 * read, and a reach code that ParticleAirCollision sets and reads. Both are plain fields. Each
 * version change comes after a release fence, so stores made before it cannot be reordered after
 * the version store.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.lang.invoke.VarHandle;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.melmevik.polydium.client.perf.ParticleAirCollision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a per-container {@link ParticleAirCollision.Reach} cache to {@link PalettedContainer}. The
 * {@code polydium$paletteVersion} is bumped after every {@code set}, {@code getAndSet} and
 * {@code read}, so reach codes cached by {@link ParticleAirCollision} can be invalidated.
 * {@linkplain #polydium$detachPaletteVersion() Detaching} sets the top bit of the version.
 */
@Mixin(PalettedContainer.class)
public abstract class MixinParticleCollisionReach implements ParticleAirCollision.Reach {

    @Unique
    private int polydium$paletteVersion;
    /**
     * -1 is the value before any code has been stored.
     */
    @Unique
    private int polydium$reachCode = -1;

    @Override
    public int polydium$paletteVersion() {
        return this.polydium$paletteVersion;
    }

    @Override
    public int polydium$reachCode() {
        return this.polydium$reachCode;
    }

    @Override
    public void polydium$setReachCode(int code) {
        this.polydium$reachCode = code;
    }

    @Override
    public void polydium$bumpPaletteVersion() {
        // The release fence keeps earlier loads and stores, such as the palette write that
        // triggered the bump, from moving after the version store.
        VarHandle.releaseFence();
        // Plain increment, which wraps on overflow. It does not clear a detached top bit: for
        // example, a version of Integer.MIN_VALUE + 5 bumps to Integer.MIN_VALUE + 6.
        this.polydium$paletteVersion++;
    }

    @Override
    public void polydium$detachPaletteVersion() {
        VarHandle.releaseFence();
        // Setting the top bit keeps the low bits, so a version of 5 becomes Integer.MIN_VALUE + 5
        // (-2147483643), which is negative and differs from every non-detached version.
        this.polydium$paletteVersion |= Integer.MIN_VALUE;
    }

    /**
     * RETURN injections run only on a normal return, so the bump follows the completed write, and
     * a call that throws does not bump.
     */
    @Inject(method = "set(ILjava/lang/Object;)V", at = @At("RETURN"))
    private void polydium$bumpOnSet(CallbackInfo ci) {
        polydium$bumpPaletteVersion();
    }

    /**
     * getAndSet bumps the same way, ignoring the old value it returns.
     */
    @Inject(method = "getAndSet(ILjava/lang/Object;)Ljava/lang/Object;", at = @At("RETURN"))
    private void polydium$bumpOnGetAndSet(CallbackInfoReturnable<Object> cir) {
        polydium$bumpPaletteVersion();
    }

    /**
     * A read bumps once, after the whole call finishes.
     */
    @Inject(method = "read", at = @At("RETURN"))
    private void polydium$bumpOnRead(CallbackInfo ci) {
        polydium$bumpPaletteVersion();
    }

}
