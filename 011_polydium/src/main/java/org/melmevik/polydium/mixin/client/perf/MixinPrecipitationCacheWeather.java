/*
 * Routes two lookups in class_9976.method_62317 through the client level's PrecipitationCache: the
 * biome at a position, and that biome's precipitation for a position and sea level. Both wrappers
 * fall back to the original call off the render thread or when the level is not a class_638.
 * Otherwise they hand the original operation to the cache, which decides when to invoke it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_9976;

import org.melmevik.polydium.client.perf.PrecipitationCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_9976.class)
public class MixinPrecipitationCacheWeather {
	@WrapOperation(method = "method_62317", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_23753(Lnet/minecraft/class_2338;)Lnet/minecraft/class_6880;"))
	private class_6880<class_1959> polydium$cachedBiome(class_1937 level, class_2338 pos, Operation<class_6880<class_1959>> original) {
		// The instanceof check guards the cast to PrecipitationCache.Access, which class_638 gains
		// through MixinPrecipitationCache.
		if (!RenderSystem.isOnRenderThread() || !((Object) level instanceof class_638 clientLevel)) return original.call(level, pos);
		return ((PrecipitationCache.Access) clientLevel).polydium$precipitationCache().biome(clientLevel, pos, original);
	}

	@WrapOperation(method = "method_62317", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1959;method_48162(Lnet/minecraft/class_2338;I)Lnet/minecraft/class_1959$class_1963;"))
	private class_1959.class_1963 polydium$cachedPrecipitation(class_1959 biome, class_2338 pos, int seaLevel, Operation<class_1959.class_1963> original, @Local(argsOnly = true) class_1937 level) {
		// The level comes from the method's own arguments through @Local(argsOnly = true), because
		// the wrapped class_1959 call does not receive it.
		if (!RenderSystem.isOnRenderThread() || !((Object) level instanceof class_638)) return original.call(biome, pos, seaLevel);
		return ((PrecipitationCache.Access) level).polydium$precipitationCache().precipitation(biome, pos, seaLevel, original);
	}
}
