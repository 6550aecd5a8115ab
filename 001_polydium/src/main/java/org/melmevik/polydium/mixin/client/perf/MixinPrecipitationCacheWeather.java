/*
 * Three wrappers intercept lookups in the class_761 methods method_22714 and method_22713. Each
 * hands the lookup to the PrecipitationCache obtained from a client level through its Access
 * interface. The two biome wrappers take that level from the call's own receiver. The
 * precipitation wrapper serves both methods and uses the level held in the shadowed field.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_4538;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_761;

import org.melmevik.polydium.client.perf.PrecipitationCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the biome and precipitation lookups made while rendering weather through the
 * client level's precipitation cache. Only calls on the render thread against a client
 * level are cached; everything else falls through to the original lookup.
 */
@Mixin(class_761.class)
public class MixinPrecipitationCacheWeather {
    /**
     * Read only by the precipitation wrapper, whose call has no level argument; when it is null,
     * that wrapper always runs the original call.
     */
    @Shadow
    private class_638 field_4085;

    @WrapOperation(method = "method_22714", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_23753(Lnet/minecraft/class_2338;)Lnet/minecraft/class_6880;"))
    private class_6880<class_1959> polydium$cachedBiome(class_1937 level, class_2338 pos, Operation<class_6880<class_1959>> original) {
        if (RenderSystem.isOnRenderThread() && (Object) level instanceof class_638 clientLevel) {
            // The wrapped operation is passed to the cache along with the level and position, so
            // the cache has the original lookup available to call.
            return ((PrecipitationCache.Access) clientLevel).polydium$precipitationCache().biome(clientLevel, pos, original);
        }
        return original.call(level, pos);
    }

    @WrapOperation(method = "method_22713", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4538;method_23753(Lnet/minecraft/class_2338;)Lnet/minecraft/class_6880;"))
    private class_6880<class_1959> polydium$cachedRainBiome(class_4538 level, class_2338 pos, Operation<class_6880<class_1959>> original) {
        // Here the receiver is typed class_4538, so the instanceof test is what narrows it to a
        // client level before the cache can be reached.
        if (RenderSystem.isOnRenderThread() && level instanceof class_638 clientLevel) {
            return ((PrecipitationCache.Access) clientLevel).polydium$precipitationCache().biome(clientLevel, pos, original);
        }
        return original.call(level, pos);
    }

    /**
     * One handler covers the same precipitation call in both target methods, so both share the
     * cache from field_4085.
     */
    @WrapOperation(method = {"method_22714", "method_22713"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1959;method_48162(Lnet/minecraft/class_2338;)Lnet/minecraft/class_1959$class_1963;"))
    private class_1959.class_1963 polydium$cachedPrecipitation(class_1959 biome, class_2338 pos, Operation<class_1959.class_1963> original) {
        if (RenderSystem.isOnRenderThread() && this.field_4085 != null) {
            // The literal 63 is handed to the cache unchanged, with the same value for both target
            // methods.
            return ((PrecipitationCache.Access) this.field_4085).polydium$precipitationCache().precipitation(biome, pos, 63, original);
        }
        return original.call(biome, pos);
    }
}
