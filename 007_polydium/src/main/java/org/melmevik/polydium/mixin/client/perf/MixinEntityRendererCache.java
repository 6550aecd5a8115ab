/*
 * Wraps the Map.get calls in method_3953 and method_68832 so that lookups in field_4696 go through
 * EntityRendererCacheHolder.lookup, with the entity or the entity type acting as cache holder. At
 * the end of method_14491, every registered type's cache is set back to null. With require = 0, a
 * wrap is skipped rather than failing if its call is not found.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_3300;
import net.minecraft.class_7923;
import net.minecraft.class_898;

import org.melmevik.polydium.client.perf.EntityRendererCacheHolder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_898.class)
public class MixinEntityRendererCache {

	@Shadow private Map<class_1299<?>, ?> field_4696;

	@WrapOperation(method = "method_3953(Lnet/minecraft/class_1297;)Lnet/minecraft/class_897;", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), require = 0)
	private Object polydium$cachedRenderer(Map<?, ?> renderers, Object type, Operation<Object> original, @Local(argsOnly = true) class_1297 entity) {
		// Any other map, or any key other than the entity's own type, is passed straight to the
		// original get.
		if (renderers != field_4696 || type != entity.method_5864()) return original.call(renderers, type);
		return EntityRendererCacheHolder.lookup(entity, renderers, type, original);
	}

	@WrapOperation(method = "method_68832(Lnet/minecraft/class_10017;)Lnet/minecraft/class_897;", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), require = 0)
	private Object polydium$cachedStateRenderer(Map<?, ?> renderers, Object type, Operation<Object> original, @Local(argsOnly = true) class_10017 state) {
		// A null type cannot serve as a holder, so it bypasses the cache.
		if (type == null || renderers != field_4696 || type != state.field_58171) return original.call(renderers, type);
		// The type itself is the cache holder here, which relies on class_1299 being castable to
		// EntityRendererCacheHolder, as done below.
		return EntityRendererCacheHolder.lookup(type, renderers, type, original);
	}

	@Inject(method = "method_14491", at = @At("TAIL"))
	private void polydium$clearTypeCaches(class_3300 resourceManager, CallbackInfo ci) {
		for (class_1299<?> type : class_7923.field_41177) ((EntityRendererCacheHolder) type).polydium$setRendererCache(null);
	}

}
