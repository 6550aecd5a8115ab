/*
 * Routes the renderer map lookups in method_3953 and method_68832 through
 * EntityRendererCacheHolder, but only when the map is this instance's field_4696 and the key is a
 * class_1299. After method_14491 finishes, it clears the cached value on every registered type, so
 * lookups after that call start from an empty cache.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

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

/** See {@link EntityRendererCacheHolder}. */
@Mixin(class_898.class)
public class MixinEntityRendererCache {
    /**
     * The wrappers compare against this map by identity, so other Map.get calls in the same
     * methods are left alone.
     */
    @Shadow
    private Map<class_1299<?>, ?> field_4696;

    /**
     * With require = 0 the mixin still applies if this call is not found, and the lookup then runs
     * unwrapped.
     */
    @WrapOperation(method = "method_3953(Lnet/minecraft/class_1297;)Lnet/minecraft/class_897;", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), require = 0)
    private Object polydium$cachedRenderer(Map<?, ?> renderers, Object key, Operation<Object> original) {
        // Any other map, or a key that is not a class_1299, goes straight to the original get
        // unchanged.
        if (renderers == field_4696 && key instanceof class_1299<?> type) {
            return EntityRendererCacheHolder.lookup(type, renderers, key, original);
        }
        return original.call(renderers, key);
    }

    /**
     * This is the same routing for the second method, so both lookup paths share one per-type
     * cache.
     */
    @WrapOperation(method = "method_68832(Lnet/minecraft/class_10017;)Lnet/minecraft/class_897;", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), require = 0)
    private Object polydium$cachedStateRenderer(Map<?, ?> renderers, Object key, Operation<Object> original) {
        if (renderers == field_4696 && key instanceof class_1299<?> type) {
            return EntityRendererCacheHolder.lookup(type, renderers, key, original);
        }
        return original.call(renderers, key);
    }

    @Inject(method = "method_14491", at = @At("TAIL"))
    private void polydium$clearTypeCaches(class_3300 resources, CallbackInfo ci) {
        // Walks every entry of class_7923.field_41177 and casts it to EntityRendererCacheHolder.
        // Setting null empties the cache that lookup() reads.
        for (class_1299<?> type : class_7923.field_41177) {
            ((EntityRendererCacheHolder) type).polydium$setRendererCache(null);
        }
    }
}
