/*
 * Before each method_3950 test in method_22710, passes the partial tick that delta.method_60637
 * gives for that entity to EntityCullLerp.begin. EntityCullLerp.end runs when method_22710
 * returns.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1297;
import net.minecraft.class_761;
import net.minecraft.class_9779;

import org.melmevik.polydium.client.perf.EntityCullLerp;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Before each entity cull test the render pass's partial tick for that
// entity is handed to EntityCullLerp; it is cleared when the pass returns.
@Mixin(class_761.class)
public abstract class MixinEntityCullPartialTick {

    /**
     * Used only as a hook: the entity argument is returned unchanged.
     */
    @ModifyArg(
        method = "method_22710",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_898;method_3950(Lnet/minecraft/class_1297;Lnet/minecraft/class_4604;DDD)Z"),
        index = 0)
    private class_1297 polydium$cullAtPartialTick(class_1297 entity, @Local(argsOnly = true) class_9779 delta) {
        // The flag passed to method_60637 is the negation of method_54746 for the entity on its
        // level's method_54719.
        EntityCullLerp.begin(delta.method_60637(!entity.method_37908().method_54719().method_54746(entity)));
        return entity;
    }

    /**
     * Runs once per pass, after every begin made during that pass.
     */
    @Inject(method = "method_22710", at = @At("RETURN"))
    private void polydium$endCullLerp(CallbackInfo ci) {
        EntityCullLerp.end();
    }
}
