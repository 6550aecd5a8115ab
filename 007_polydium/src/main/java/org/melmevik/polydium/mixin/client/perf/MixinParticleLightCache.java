/*
 * Memoises Particle.getLightCoords per particle. The result is stored with the PerfClock.tick and
 * the x, y, z it was computed at, and a later call with the same tick and the exact same
 * coordinates returns the stored value. While a value is cached, the wrapped hasChunkAt answers
 * false without a lookup, and the return hook replaces whatever vanilla then computes. On the
 * render thread the block position also comes from one shared mutable instance rather than a new
 * object.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches a particle's light for the rest of the tick while it stays at the same position,
 * so repeated getLightCoords calls skip the block position and chunk lookups.
 */
@Mixin(Particle.class)
public class MixinParticleLightCache {

    @Shadow
    protected double x;
    @Shadow
    protected double y;
    @Shadow
    protected double z;

    /**
     * Tick the stored light was taken on; -1 until the first store.
     */
    @Unique
    private long polydium$lightTick = -1;
    @Unique
    private double polydium$lightX;
    @Unique
    private double polydium$lightY;
    @Unique
    private double polydium$lightZ;
    @Unique
    private int polydium$light;

    /**
     * The lookup result is unused once the light is cached, so the chunk lookup is skipped.
     */
    @WrapOperation(method = "getLightCoords(F)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;hasChunkAt(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean polydium$skipCachedLookup(ClientLevel level, BlockPos pos, Operation<Boolean> original) {
        // The return hook repeats this check with the same tick and position, so both hooks agree
        // on whether this call is a hit.
        return !polydium$lightCached() && original.call(level, pos);
    }

    @ModifyReturnValue(method = "getLightCoords(F)I", at = @At("RETURN"))
    private int polydium$cacheLight(int light) {
        if (polydium$lightCached()) {
            return polydium$light;
        }
        polydium$lightTick = PerfClock.tick;
        polydium$lightX = x;
        polydium$lightY = y;
        polydium$lightZ = z;
        polydium$light = light;
        return light;
    }

    @Unique
    private boolean polydium$lightCached() {
        // Exact double comparison: a particle moved by any amount, or a new tick, forces a fresh
        // computation.
        return polydium$lightTick == PerfClock.tick && polydium$lightX == x && polydium$lightY == y && polydium$lightZ == z;
    }

    @Unique
    private static final BlockPos.MutableBlockPos polydium$LIGHT_POS = new BlockPos.MutableBlockPos();

    /**
     * The shared mutable position is only used on the render thread.
     */
    @WrapOperation(method = "getLightCoords(F)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;containing(DDD)Lnet/minecraft/core/BlockPos;"))
    private BlockPos polydium$lightPosition(double x, double y, double z, Operation<BlockPos> original) {
        if (!RenderSystem.isOnRenderThread()) {
            return original.call(x, y, z);
        }

        // set returns the shared instance itself, so every caller on the render thread gets the
        // same object, overwritten by the next call.
        return polydium$LIGHT_POS.set(x, y, z);
    }
}
