/*
 * Replaces the ConcurrentHashMap.computeIfAbsent call inside class_703's
 * particle_core_tickLightUpdate with a get followed by putIfAbsent when
 * PolydiumToggles.particleLightCacheRead is on. remap = false keeps both the method name and the
 * JDK target exactly as written, and require = 0 lets the mixin load when the call is absent.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.class_703;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = class_703.class, priority = 1100)
public abstract class MixinParticleCoreLightCacheRead {
    @Redirect(
        method = "particle_core_tickLightUpdate",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/concurrent/ConcurrentHashMap;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;",
            remap = false
        ),
        remap = false,
        require = 0
    )
    private <K, V> V polydium$readFirst(
        ConcurrentHashMap<K, V> cache,
        K pos,
        Function<? super K, ? extends V> lookup
    ) {
        // With the toggle off the call is forwarded unchanged, so behaviour matches the unwrapped
        // method.
        if (!PolydiumToggles.particleLightCacheRead) return cache.computeIfAbsent(pos, lookup);

        // Plain read first; on a miss compute outside the map and keep whichever value got in first.
        V light = cache.get(pos);
        if (light != null) return light;
        // Two callers that miss together may both run lookup; putIfAbsent keeps whichever value
        // was stored first, and the later caller returns that stored value and drops its own.
        light = lookup.apply(pos);
        V raced = cache.putIfAbsent(pos, light);
        return raced != null ? raced : light;
    }
}
