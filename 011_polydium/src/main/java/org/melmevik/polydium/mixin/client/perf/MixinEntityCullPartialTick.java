/*
 * Sets the partial tick that EntityCullLerp uses for each entity's frustum test in the level
 * renderer's entity pass. The argument hook runs just before every method_3950 call, begins the
 * lerp for that entity and passes the entity through unchanged, while a return hook ends it. So
 * begin may run once per entity, but end runs only once per return from method_72917.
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

/**
 * Starts {@link EntityCullLerp} with the entity's partial tick before each frustum check in
 * {@code method_72917} and ends it when the method returns.
 */
@Mixin(class_761.class)
public abstract class MixinEntityCullPartialTick {
    @ModifyArg(
            method = "method_72917",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_898;method_3950(Lnet/minecraft/class_1297;Lnet/minecraft/class_4604;DDD)Z"),
            index = 0)
    private class_1297 polydium$cullAtPartialTick(class_1297 entity,
                                                  @Local(argsOnly = true) class_9779 deltaTracker) {
        // The flag given to method_60637 is the negated method_54746 result for this entity, so
        // the partial tick can differ from one entity to the next.
        EntityCullLerp.begin(deltaTracker.method_60637(
                !entity.method_73183().method_54719().method_54746(entity)));
        // Index 0 is the entity argument; returning it as is leaves the call's inputs unchanged,
        // and the hook acts only through begin.
        return entity;
    }

    @Inject(method = "method_72917", at = @At("RETURN"))
    private void polydium$endCullLerp(CallbackInfo ci) {
        // At RETURN fires on every return instruction, so end runs on each normal exit; an
        // exception thrown inside the method would skip it.
        EntityCullLerp.end();
    }
}
