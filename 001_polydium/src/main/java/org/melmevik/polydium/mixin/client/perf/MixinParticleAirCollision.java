/*
 * Wraps the entity collision call inside the particle's move method. Each particle lazily gets its
 * own ParticleAirCollision.Memo, kept for all later calls. When the collider list is empty and
 * there is no entity context, ParticleAirCollision.collide is tried with the context from
 * class_3726.method_16194(), the particle's box and the movement. A non-null result replaces the
 * vanilla result, and null falls through to the original call with the unchanged arguments.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3726;
import net.minecraft.class_703;

import org.melmevik.polydium.client.perf.ParticleAirCollision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Lets ParticleAirCollision resolve particle movement without entity colliders, using a per-particle
// memo; falls back to the vanilla collision when it returns null.
@Mixin(class_703.class)
public abstract class MixinParticleAirCollision {

    /**
     * Created on the first collision call rather than in a constructor hook, so a particle that
     * never moves keeps this field null.
     */
    @Unique
    private ParticleAirCollision.Memo polydium$airMemo;

    @WrapOperation(
        method = "method_3069(DDD)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_20736(Lnet/minecraft/class_1297;Lnet/minecraft/class_243;Lnet/minecraft/class_238;Lnet/minecraft/class_1937;Ljava/util/List;)Lnet/minecraft/class_243;")
    )
    private class_243 polydium$skipAirCollision(class_1297 context, class_243 movement, class_238 box, class_1937 level, List<class_265> colliders, Operation<class_243> original) {
        ParticleAirCollision.Memo memo = polydium$airMemo;
        // The memo is created before the conditions are tested, so it exists even when this call
        // ends up on the vanilla path.
        if (memo == null) polydium$airMemo = memo = new ParticleAirCollision.Memo();
        class_243 resolved;
        // The cheap emptiness and null checks come first. The assignment inside the last condition
        // keeps collide's result, so collide runs at most once per call.
        if (colliders.isEmpty()
            && context == null
            && (resolved = ParticleAirCollision.collide(level, class_3726.method_16194(), box, movement, memo)) != null) {
            return resolved;
        }
        return original.call(context, movement, box, level, colliders);
    }
}
