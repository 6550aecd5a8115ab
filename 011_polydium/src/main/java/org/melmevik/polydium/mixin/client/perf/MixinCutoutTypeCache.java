/*
 * Wraps the build call inside method_75994 so each texture location is first looked up in
 * CutoutTypeCache and only built and stored on a miss.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

import org.melmevik.polydium.client.perf.CutoutTypeCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches the render type that {@link class_12249#method_75994} builds per texture, so {@code method_75969} runs
 * once per texture until {@link CutoutTypeCache} is cleared (see {@link MixinCutoutTypeCacheClear}).
 */
@Mixin(class_12249.class)
public abstract class MixinCutoutTypeCache {

    @WrapOperation(
        method = "method_75994(Lnet/minecraft/class_2960;)Lnet/minecraft/class_1921;",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_12249;method_75969(Lnet/minecraft/class_2960;Z)Lnet/minecraft/class_1921;"
        )
    )
    private static class_1921 polydium$cachedCutout(class_2960 resourceLocation, boolean hasOutline, Operation<class_1921> originalOp) {
        // The cache is keyed by the resource location alone, so hasOutline does not take part in
        // the lookup.
        class_1921 type = (class_1921) CutoutTypeCache.get(resourceLocation);
        // A null result is treated as a miss.
        if (type == null) {
            // The original build runs only on a miss, with the caller's arguments unchanged.
            type = originalOp.call(resourceLocation, hasOutline);
            CutoutTypeCache.put(resourceLocation, type);
        }
        // Hit or miss, the caller gets the same render type per location until the cache is
        // cleared.
        return type;
    }
}
