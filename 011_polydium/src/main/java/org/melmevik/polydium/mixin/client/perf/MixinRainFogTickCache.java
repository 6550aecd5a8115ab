/*
 * Reuses the biome and sky light that AtmosphericFogEnvironment.updateRainFogState reads when it
 * asks again for the same position, level and tick. The biome wrapper keys its entry on
 * PerfClock.tick, the packed position and the level, and any mismatch recomputes the biome and
 * clears the stored sky light. The sky light is then read at most once per biome entry, so it is
 * valid only when the biome call for the same position runs before it in each update.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.ref.WeakReference;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AtmosphericFogEnvironment.class)
public class MixinRainFogTickCache {
    @Unique private long polydium$rainFogTick = -1;
    @Unique private long polydium$rainFogPos;
    /**
     * Weak, so this entry does not keep a level alive; it starts empty, so refersTo fails for any
     * real level and the first call misses.
     */
    @Unique private WeakReference<ClientLevel> polydium$rainFogLevel = new WeakReference<>(null);
    @Unique private Holder<Biome> polydium$rainFogBiome;
    @Unique private int polydium$rainFogSkyLight = -1;

    @WrapOperation(method = "updateRainFogState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;"))
    private Holder<Biome> polydium$reuseTickBiome(ClientLevel level, BlockPos pos, Operation<Holder<Biome>> original) {
        long tick = PerfClock.tick;
        long key = pos.asLong();
        // Example: two updates in the same tick at the same position in the same level; the second
        // returns the stored biome, and because the reset below is skipped, the stored sky light
        // too.
        if (tick == this.polydium$rainFogTick && key == this.polydium$rainFogPos && this.polydium$rainFogLevel.refersTo(level)) {
            return this.polydium$rainFogBiome;
        }
        Holder<Biome> biome = original.call(level, pos);
        // Replaced only when the level changes, so a change of tick or position does not allocate
        // a new reference.
        if (!this.polydium$rainFogLevel.refersTo(level)) this.polydium$rainFogLevel = new WeakReference<>(level);
        this.polydium$rainFogTick = tick;
        this.polydium$rainFogPos = key;
        this.polydium$rainFogBiome = biome;
        // A negative value means the sky light must be read again for the new entry.
        this.polydium$rainFogSkyLight = -1;
        return biome;
    }

    @WrapOperation(method = "updateRainFogState", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/lighting/LayerLightEventListener;getLightValue(Lnet/minecraft/core/BlockPos;)I"))
    private int polydium$reuseTickSkyLight(LayerLightEventListener listener, BlockPos pos, Operation<Integer> original) {
        if (this.polydium$rainFogSkyLight < 0) this.polydium$rainFogSkyLight = original.call(listener, pos);
        return this.polydium$rainFogSkyLight;
    }
}
