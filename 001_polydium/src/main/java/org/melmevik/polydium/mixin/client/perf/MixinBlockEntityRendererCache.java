/*
 * Intercepts the Map.get call inside class_824.method_3550(class_2586). Lookups in field_4345
 * keyed by a class_2591 go through EntityRendererCacheHolder.lookup, which receives the original
 * operation to fall back on. After method_14491 finishes, every class_2591 in
 * class_7923.field_41181 has its cache set to null, so no cached value survives that call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.minecraft.class_2591;
import net.minecraft.class_3300;
import net.minecraft.class_7923;
import net.minecraft.class_824;

import org.melmevik.polydium.client.perf.EntityRendererCacheHolder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_824.class)
public class MixinBlockEntityRendererCache {
    @Shadow private Map<class_2591<?>, ?> field_4345;

    @WrapOperation(
            method = "method_3550(Lnet/minecraft/class_2586;)Lnet/minecraft/class_827;",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"),
            require = 0)
    private Object polydium$cachedRenderer(Map<?, ?> map, Object type, Operation<Object> original) {
        // Both checks are needed: only field_4345 lookups with a class_2591 key are redirected,
        // and any other Map.get in method_3550 goes straight to the original.
        if (map == this.field_4345 && type instanceof class_2591) {
            return EntityRendererCacheHolder.lookup(type, map, type, original);
        }
        return original.call(map, type);
    }

    @Inject(method = "method_14491", at = @At("TAIL"))
    private void polydium$clearTypeCaches(class_3300 resourceManager, CallbackInfo ci) {
        // Runs at TAIL, so clearing happens after method_14491's own work. The cast requires every
        // class_2591 in the registry to implement EntityRendererCacheHolder.
        for (class_2591<?> type : class_7923.field_41181) {
            ((EntityRendererCacheHolder) type).polydium$setRendererCache(null);
        }
    }
}
