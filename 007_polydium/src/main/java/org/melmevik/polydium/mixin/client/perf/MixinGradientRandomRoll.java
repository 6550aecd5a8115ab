/*
 * Speeds up the random roll in VerticalGradientCondition's anonymous compute method. The at
 * redirect computes the first float of the positional Xoroshiro source directly, stores it in
 * polydium$roll and returns a shared marker source. The nextFloat redirect recognises the marker
 * and returns the stored float. The two redirects must run in that order within one compute call,
 * because the roll is kept in an instance field between them.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * {@code VerticalGradientCondition} rolls a single float from a fresh
 * {@code PositionalRandomFactory.at(x, y, z)} source. For Xoroshiro factories the first float is
 * computed directly from the seeds instead of building a random source; other factories keep the
 * generic path. The anonymous class is targeted by its binary name.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.material.condition.VerticalGradientCondition$1")
public abstract class MixinGradientRandomRoll {

    // marker returned from at(); nextFloat() on it is answered from polydium$roll
    @Unique private static final RandomSource polydium$ROLLED = new XoroshiroRandomSource(0L, 0L);
    /**
     * Float computed by the last at redirect, read by the nextFloat redirect that follows it.
     */
    @Unique private float polydium$roll;

    @Redirect(method = "compute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/PositionalRandomFactory;at(III)Lnet/minecraft/util/RandomSource;"))
    private RandomSource polydium$at(PositionalRandomFactory randomFactory, int x, int y, int z) {
        if (!(randomFactory instanceof XoroshiroRandomSource.XoroshiroPositionalRandomFactory xoroshiro)) {
            return randomFactory.at(x, y, z);
        }
        XoroshiroPositionalFactoryAccessor seeds = (XoroshiroPositionalFactoryAccessor) xoroshiro;
        // The position hash from Mth.getSeed is XORed into the factory's low seed, and the high
        // seed is passed unchanged.
        this.polydium$roll = polydium$firstFloat(
                Mth.getSeed(x, y, z) ^ seeds.polydium$seedLo(), seeds.polydium$seedHi());
        return polydium$ROLLED;
    }

    @Redirect(method = "compute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextFloat()F"))
    private float polydium$nextFloat(RandomSource random) {
        // Any other source, such as one from the generic factory path, still draws its float
        // normally.
        return random == polydium$ROLLED ? this.polydium$roll : random.nextFloat();
    }

    /**
     * First {@code nextFloat()} of a Xoroshiro128++ source seeded with (lo, hi): the top 24 bits of the
     * first output scaled by 2^-24. An all-zero seed is replaced by the fallback seed pair.
     */
    @Unique
    private static float polydium$firstFloat(long lo, long hi) {
        if ((lo | hi) == 0L) {
            lo = -7046029254386353131L; // 0x9E3779B97F4A7C15
            hi = 7640891576956012809L;  // 0x6A09E667F3BCC909
        }
        long x = lo + hi;
        // First Xoroshiro128++ output: rotl(lo + hi, 17) + lo. The generator state is not advanced
        // because only one value is drawn.
        x = Long.rotateLeft(x, 17) + lo;
        // The unsigned shift keeps the top 24 bits, 0 to 16777215, so the result lies in [0, 1);
        // for example a top value of 8388608 gives exactly 0.5.
        return (x >>> 40) * 0x1.0p-24f;
    }
}
