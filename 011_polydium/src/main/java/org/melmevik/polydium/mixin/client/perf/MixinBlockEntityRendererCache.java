package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;

import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_824;

import org.melmevik.polydium.client.perf.EntityRendererCacheHolder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Serves the renderer lookup in {@code method_3550} from {@link EntityRendererCacheHolder}. {@code require = 0}
 * lets the game launch even if the target is missing.
 */
@Mixin(class_824.class)
public class MixinBlockEntityRendererCache {

    @Shadow
    private Map<class_2591<?>, ?> field_4345;

    @WrapOperation(method = "method_3550(Lnet/minecraft/class_2586;)Lnet/minecraft/class_827;", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), require = 0)
    private Object polydium$cachedRenderer(Map<?, ?> map, Object type, Operation<Object> original, @Local(argsOnly = true) class_2586 blockEntity) {
        // only the dispatcher's own renderer map, queried with this block entity's type, is served from the cache
        return (map != this.field_4345 || type != blockEntity.method_11017()) ? original.call(map, type) : EntityRendererCacheHolder.lookup(blockEntity, map, type, original);
    }
}
