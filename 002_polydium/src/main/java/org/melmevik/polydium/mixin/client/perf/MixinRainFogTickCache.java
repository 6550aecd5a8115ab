/*
 * Cuts repeated world lookups in class_11398.method_42591. The biome and sky-light queries are
 * answered from per-instance fields while PerfClock.tick, the packed block position and the level
 * all match the previous call. The biome wrapper alone decides validity, and every real biome
 * lookup clears the cached sky light. The sky-light value therefore stays tied to a position only
 * because the biome lookup runs for each new position.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.ref.WeakReference;

import net.minecraft.class_11398;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_3562;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reuses the biome and sky-light lookups of {@code method_42591} within one {@link PerfClock}
 * tick, as long as the level and the block position stay the same.
 */
@Mixin(class_11398.class)
public class MixinRainFogTickCache {
    /**
     * Starts at -1, so the first call misses unless PerfClock.tick is itself -1.
     */
    @Unique private long polydium$rainFogTick = -1L;
    @Unique private long polydium$rainFogPos;
    /**
     * A weak reference, so the cache does not keep a level reachable. It starts empty, so refersTo
     * fails for any non-null level.
     */
    @Unique private WeakReference<class_638> polydium$rainFogLevel = new WeakReference<>(null);
    @Unique private class_6880<class_1959> polydium$rainFogBiome;
    /**
     * -1 marks "not fetched"; the sky-light wrapper treats any negative value as missing.
     */
    @Unique private int polydium$rainFogSkyLight = -1;

    /** Returns the cached biome for the same tick, position and level; otherwise looks it up and
     *  drops the cached sky light. */
    @WrapOperation(method = "method_42591",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_638;method_23753(Lnet/minecraft/class_2338;)Lnet/minecraft/class_6880;"))
    private class_6880<class_1959> polydium$reuseTickBiome(class_638 level,
                                                     class_2338 pos, Operation<class_6880<class_1959>> original) {
        long tick = PerfClock.tick;
        // The position is packed into one long, so the cache check compares a single value instead
        // of three coordinates.
        long packed = pos.method_10063();
        if (tick == this.polydium$rainFogTick && packed == this.polydium$rainFogPos
                && this.polydium$rainFogLevel.refersTo(level)) {
            return this.polydium$rainFogBiome;
        }
        class_6880<class_1959> biome = original.call(level, pos);
        // A new reference is allocated only when the level actually changed, not on every miss.
        if (!this.polydium$rainFogLevel.refersTo(level)) {
            this.polydium$rainFogLevel = new WeakReference<>(level);
        }
        this.polydium$rainFogTick = tick;
        this.polydium$rainFogPos = packed;
        this.polydium$rainFogBiome = biome;
        // Cleared so the next sky-light query fetches fresh for the new tick, position or level.
        this.polydium$rainFogSkyLight = -1;
        return biome;
    }

    /**
     * Looks the sky light up once and reuses it until the biome lookup above resets it.
     */
    @WrapOperation(method = "method_42591", at = @At(value = "INVOKE",
                                                     target = "Lnet/minecraft/class_3562;method_15543(Lnet/minecraft/class_2338;)I"))
    private int polydium$reuseTickSkyLight(class_3562 listener, class_2338 pos,
                                           Operation<Integer> original) {
        // The cached value is returned regardless of the listener and position passed; only the
        // biome wrapper invalidates it.
        if (this.polydium$rainFogSkyLight < 0) {
            this.polydium$rainFogSkyLight = original.call(listener, pos);
        }
        return this.polydium$rainFogSkyLight;
    }
}
