/*
 * Intercepts the Map.get calls in method_3953 and sends the one that reads field_4696 by the
 * entity's own type (method_5864) to EntityRendererCacheHolder.lookup. That helper gets the map,
 * key and original operation, so it can still reach the real lookup. require = 0 lets the mixin
 * apply even when no matching call is found.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_898;

import org.melmevik.polydium.client.perf.EntityRendererCacheHolder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the renderer lookup by the entity's own type through the entity's {@link EntityRendererCacheHolder};
 * any other map lookup keeps vanilla.
 */
@Mixin(class_898.class)
public class MixinEntityRendererCache {
    /**
     * Shadowed only for the identity check below, so the cache path applies to this map alone.
     */
    @Shadow private Map<class_1299<?>, ?> field_4696;

    @WrapOperation(
            method = "method_3953(Lnet/minecraft/class_1297;)Lnet/minecraft/class_897;",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"
            ),
            require = 0
    )
    private Object polydium$cachedRenderer(Map<?, ?> map, Object type, Operation<Object> original,
                                            @Local(argsOnly = true) class_1297 entity) {
        // Both tests compare references: a different map, or a key that is not the exact object
        // returned by method_5864, falls through to the vanilla call.
        if (map == this.field_4696 && type == entity.method_5864()) {
            return EntityRendererCacheHolder.lookup(entity, map, type, original);
        }
        return original.call(map, type);
    }
}
