/*
 * Wraps the box inflation call in the entity renderer's culling method so the inflated box comes
 * from one of two helpers instead of a fresh inflation. EntityCullLerp is tried first, and a null
 * from it means it has no box, in which case the entity's own CullBoxCache answers.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_897;

import org.melmevik.polydium.client.perf.CullBoxCache;
import org.melmevik.polydium.client.perf.EntityCullLerp;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the cull-box inflation in {@code method_3933}: the box from {@link EntityCullLerp#inflateMoved} is used
 * when it has one, otherwise the entity's cached inflation from {@link CullBoxCache}.
 */
@Mixin(class_897.class)
public abstract class MixinEntityCullBoxReuse {
    @WrapOperation(
            method = "method_3933",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_238;method_1014(D)Lnet/minecraft/class_238;"))
    private class_238 polydium$reuseCullBox(class_238 box, double amount,
                                            Operation<class_238> original,
                                            @Local(argsOnly = true) class_1297 entity) {
        // Checked first, so the lerp box wins over the cached one whenever both could answer; the
        // wrapped original operation is never called here.
        class_238 reused = EntityCullLerp.inflateMoved(box, amount);
        if (reused != null) {
            return reused;
        }
        // The cast needs the entity to implement CullBoxCache, otherwise it throws
        // ClassCastException; box and amount pass through unchanged.
        return ((CullBoxCache) entity).polydium$inflateCullBox(box, amount);
    }
}
