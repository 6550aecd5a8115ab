/*
 * Replaces the list iteration in Model.resetPose with a loop over an array of the model's parts.
 * The array is cached on the model on first use. The wrapped iterator call resets every part
 * itself and then returns an empty iterator, so the original loop does no work.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Model.class)
public abstract class MixinModelPoseReset {
    /**
     * Null until the first resetPose call on this model.
     */
    @Unique private ModelPart[] polydium$parts;

    // Resets all parts from a cached array and hands the original loop an empty iterator.
    @WrapOperation(
        method = "resetPose",
        at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;")
    )
    private Iterator<ModelPart> polydium$resetFromArray(List<ModelPart> allParts, Operation<Iterator<ModelPart>> original) {
        ModelPart[] parts = polydium$parts;
        // The array is filled once from the list passed on the first call and reused as is on
        // every later call.
        if (parts == null) polydium$parts = parts = allParts.toArray(new ModelPart[0]);
        for (ModelPart part : parts) part.resetPose();
        // An empty iterator makes the original loop body run zero times, so no part is reset
        // twice.
        return Collections.emptyIterator();
    }
}
