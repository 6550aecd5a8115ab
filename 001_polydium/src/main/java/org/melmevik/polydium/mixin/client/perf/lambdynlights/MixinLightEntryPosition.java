/*
 * Captures the light source's coordinates once, when an entry is constructed. getDynamicLightLevel
 * then works from those stored coordinates and the source's luminance, which
 * DynamicLightSourceAccess reads fresh on each call. The position stays fixed for the entry's
 * lifetime.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_2338;

import org.melmevik.polydium.client.perf.DynamicLightSourceAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Copies the light source's position when a SpatialLookupEntityEntry is created
 * and computes getDynamicLightLevel from that copy: 0 beyond a squared distance
 * of 60.0625, otherwise luminance falling off linearly to 0 at 7.75 blocks.
 * Entries without a source fall back to the original method.
 */
@Pseudo
@Mixin(targets = "dev/lambdaurora/lambdynlights/engine/lookup/SpatialLookupEntityEntry", remap = false)
public abstract class MixinLightEntryPosition {
    /**
     * Kept so that luminance can be read on each call. It stays null when the constructor handler
     * did not run, and a null here routes the call to the original method.
     */
    @Unique private Object polydium$source;
    @Unique private double polydium$x;
    @Unique private double polydium$y;
    @Unique private double polydium$z;

    /**
     * Injecting at RETURN runs this after the constructor body, so the copies exist once the entry
     * is built. The int key parameter is not used.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void polydium$copyPosition(int key, @Coerce Object source, CallbackInfo ci) {
        this.polydium$source = source;
        this.polydium$x = DynamicLightSourceAccess.x(source);
        this.polydium$y = DynamicLightSourceAccess.y(source);
        this.polydium$z = DynamicLightSourceAccess.z(source);
    }

    @WrapMethod(method = "getDynamicLightLevel", remap = false, require = 0)
    private double polydium$inline$copiedPositionLight(class_2338 pos, Operation<Double> original) {
        final var source = this.polydium$source;
        if (source == null) return original.call(pos);

        // Adding 0.5 on each axis measures from the centre of the queried block, because pos - src
        // + 0.5 equals (pos + 0.5) - src.
        final var x = pos.method_10263() - this.polydium$x + 0.5;
        final var y = pos.method_10264() - this.polydium$y + 0.5;
        final var z = pos.method_10260() - this.polydium$z + 0.5;
        final var distanceSquared = x * x + y * y + z * z;
        // 60.0625 is 7.75 squared, so anything farther than 7.75 blocks returns 0 without taking a
        // square root or reading luminance.
        if (distanceSquared > 60.0625) return 0.0;

        final var luminance = DynamicLightSourceAccess.luminance(source);
        // For example, luminance 15 at distance 7.75 gives 15 × (1 - 1) = 0, and at 3.875 it gives
        // 15 × (1 - 0.5) = 7.5. A luminance of zero or below always yields 0.
        return luminance > 0 ? luminance * (1 - Math.sqrt(distanceSquared) / 7.75) : 0.0;
    }
}
