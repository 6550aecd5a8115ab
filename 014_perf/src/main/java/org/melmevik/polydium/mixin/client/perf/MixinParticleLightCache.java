/*
 * Caches each particle's light value for the current PerfClock tick and exact position. During
 * getLightCoords, the chunk-check wrapper consults the cache first, and the return hook then
 * either substitutes the cached value or records the fresh one with the tick and coordinates. Both
 * hooks rely on polydium$lightCached, which must give the same answer at both points of one call.
 * Position creation inside the same method reuses one shared mutable position on the render
 * thread.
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
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Particle.getLightCoords can be queried several times with the same particle state;
// cache the result per particle for as long as its position does not change within
// the current tick.
@Mixin(Particle.class)
public class MixinParticleLightCache {

    @Shadow
    protected double x;
    @Shadow
    protected double y;
    @Shadow
    protected double z;

    @Unique
    private long polydium$lightTick;
    @Unique
    private double polydium$lightX;
    @Unique
    private double polydium$lightY;
    @Unique
    private double polydium$lightZ;
    @Unique
    private int polydium$light;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$invalidateLight(CallbackInfo ci) {
        // The tick field would otherwise start at 0, so a particle at the origin could falsely hit
        // the cache on tick 0.
        polydium$lightTick = -1L;
    }

    // While a cached value is valid the chunk check reports false, so the level lookup is
    // skipped; the cached value is then returned by polydium$cacheLight.
    @WrapOperation(
        method = "getLightCoords(F)I",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;hasChunkAt(Lnet/minecraft/core/BlockPos;)Z")
    )
    private boolean polydium$skipCachedLookup(ClientLevel level, BlockPos pos, Operation<Boolean> original) {
        // The && order means the original chunk check runs only on a cache miss.
        return !polydium$lightCached() && original.call(level, pos);
    }

    @ModifyReturnValue(method = "getLightCoords(F)I", at = @At("RETURN"))
    private int polydium$cacheLight(int light) {
        // Checked again at return: with the same tick and coordinates it still hits, so whatever
        // the skipped lookup produced is replaced.
        if (polydium$lightCached()) {
            return polydium$light;
        }
        // Example: at tick 10 at (1.5, 2, 3) this stores the light, a repeat call at tick 10 there
        // hits, and a move or tick 11 overwrites it.
        polydium$lightTick = PerfClock.tick;
        polydium$lightX = x;
        polydium$lightY = y;
        polydium$lightZ = z;
        polydium$light = light;
        return light;
    }

    @Unique
    private boolean polydium$lightCached() {
        // Exact double comparison, so any movement at all invalidates the entry.
        return polydium$lightTick == PerfClock.tick && polydium$lightX == x && polydium$lightY == y
                && polydium$lightZ == z;
    }

    // Reused across light queries on the render thread instead of allocating a fresh
    // position per query; off-thread callers get a fresh one.
    @Unique
    private static final BlockPos.MutableBlockPos polydium$LIGHT_POS = new BlockPos.MutableBlockPos();

    @WrapOperation(
        method = "getLightCoords(F)I",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;containing(DDD)Lnet/minecraft/core/BlockPos;")
    )
    private BlockPos polydium$lightPosition(double x, double y, double z, Operation<BlockPos> original) {
        if (!RenderSystem.isOnRenderThread()) {
            return original.call(x, y, z);
        }
        // The shared position is overwritten by the next render-thread query and must not be kept
        // after this call.
        return polydium$LIGHT_POS.set(x, y, z);
    }
}
