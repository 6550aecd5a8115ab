package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;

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

/**
 * Fast path for entity render dispatch. When the renderer map is queried with the entity's own type, the lookup
 * goes through {@link EntityRendererCacheHolder}, which parks the resolved renderer on the type. The parked
 * renderers are dropped on every resource reload.
 */
@Mixin(class_898.class)
public class MixinEntityRendererCache {
    @Shadow
    private Map<class_1299<?>, ?> field_4696;

    /**
     * require = 0 lets the game start without the fast path when the map lookup is not found in
     * this method.
     */
    @WrapOperation(method = "method_3953(Lnet/minecraft/class_1297;)Lnet/minecraft/class_897;", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), require = 0)
    private Object polydium$cachedRenderer(Map<?, ?> map, Object type, Operation<Object> original, @Local(argsOnly = true) class_1297 entity) {
        // Only a lookup on this dispatcher's own renderer map, keyed by the entity's own type, may
        // use the parked renderer; any other key goes to the plain map.
        if (map != this.field_4696 || type != entity.method_5864()) return original.call(map, type); // keep the vanilla semantics for anything unexpected

        return EntityRendererCacheHolder.lookup(entity, map, type, original);
    }

    @Inject(method = "method_14491", at = @At("TAIL"))
    private void polydium$clearTypeCaches(class_3300 resourceManager, CallbackInfo ci) { // rebuilt renderers must not answer stale
        // Every registered type is reset to null, so the next lookup resolves against the rebuilt
        // renderer map instead of a renderer from before the reload.
        for (class_1299<?> type : class_7923.field_41177) ((EntityRendererCacheHolder) type).polydium$setRendererCache(null);
    }
}
