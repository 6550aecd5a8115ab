/*
 * Memoises the light value from method_3068 per particle. Both hooks ask polydium$lightCached,
 * which compares the stored tick and position with PerfClock.tick and the particle's current
 * coordinates. On a hit, the wrapped method_22340 check returns false without calling the level,
 * and the return hook returns the stored light instead of whatever the method produced. On a miss,
 * the original check runs and the result is stored with the current tick and position. On the
 * render thread, the position built for the lookup is one shared static mutable object instead of
 * a new one.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2338;
import net.minecraft.class_638;
import net.minecraft.class_703;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Reuses a particle's last light value while its position and the PerfClock tick are unchanged,
// skipping the level lookup in that case.
@Mixin(class_703.class)
public class MixinParticleLightCache {

    @Shadow
    protected double field_3874;

    @Shadow
    protected double field_3854;

    @Shadow
    protected double field_3871;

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

    @Inject(method = "<init>(Lnet/minecraft/class_638;DDD)V", at = @At("RETURN"))
    private void polydium$invalidateLight(CallbackInfo ci) {
        // Without this, the fields would start at zero, and a particle at 0, 0, 0 on tick 0 would
        // match them and get light 0 without any lookup. With -1, the first call always misses
        // unless PerfClock.tick is itself -1.
        polydium$lightTick = -1L;
    }

    @WrapOperation(
        method = "method_3068(F)I",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_638;method_22340(Lnet/minecraft/class_2338;)Z")
    )
    private boolean polydium$skipCachedLookup(class_638 level, class_2338 pos, Operation<Boolean> original) {
        // Reports false on a hit, so the lookup is skipped. The return hook below then overrides
        // whatever value that branch computed.
        return !polydium$lightCached() && original.call(level, pos);
    }

    @ModifyReturnValue(method = "method_3068(F)I", at = @At("RETURN"))
    private int polydium$cacheLight(int light) {
        // Example: a particle at (1.5, 64.2, -3.0) on tick 100 stores those values, so a second
        // call on tick 100 at the same spot returns the stored light. A move of any size, or tick
        // 101, recomputes the light and overwrites the cache.
        if (polydium$lightCached()) return polydium$light;
        polydium$lightTick = PerfClock.tick;
        polydium$lightX = field_3874;
        polydium$lightY = field_3854;
        polydium$lightZ = field_3871;
        polydium$light = light;
        return light;
    }

    @Unique
    private boolean polydium$lightCached() {
        // Exact double equality, so any movement at all counts as a miss.
        return polydium$lightTick == PerfClock.tick
            && polydium$lightX == field_3874
            && polydium$lightY == field_3854
            && polydium$lightZ == field_3871;
    }

    /**
     * A single instance shared by every particle. Each render-thread call overwrites it, so the
     * returned position is only valid until the next such call.
     */
    @Unique
    private static final class_2338.class_2339 polydium$LIGHT_POS = new class_2338.class_2339();

    @WrapOperation(
        method = "method_3068(F)I",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2338;method_49637(DDD)Lnet/minecraft/class_2338;")
    )
    private class_2338 polydium$lightPosition(double x, double y, double z, Operation<class_2338> original) {
        // The shared scratch pos is only used on the render thread; other threads get a fresh one.
        if (!RenderSystem.isOnRenderThread()) return original.call(x, y, z);
        // method_10102 sets the shared position in place and returns that same object.
        return polydium$LIGHT_POS.method_10102(x, y, z);
    }
}
