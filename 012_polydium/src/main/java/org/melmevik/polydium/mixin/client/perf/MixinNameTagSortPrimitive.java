/*
 * Replaces the comparator that renderTranslucent hands to List.sort for name-tag submits with one
 * fixed comparator, so name tags are always ordered by squared camera distance, farthest first,
 * whatever ordering the renderer itself asked for.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.Comparator;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(NameTagFeatureRenderer.class)
public class MixinNameTagSortPrimitive {
    /**
     * Compares right against left, which reverses the natural order: tags at squared distances 4
     * and 9 sort as 9 then 4.
     */
    @Unique
    private static final Comparator<SubmitNodeStorage.NameTagSubmit> polydium$FARTHEST_FIRST =
            (left, right) -> Double.compare(right.distanceToCameraSq(), left.distanceToCameraSq());

    @ModifyArg(
            method = "renderTranslucent",
            at = @At(value = "INVOKE", target = "Ljava/util/List;sort(Ljava/util/Comparator;)V"))
    private Comparator<SubmitNodeStorage.NameTagSubmit> polydium$sortWithoutBoxing(
            Comparator<SubmitNodeStorage.NameTagSubmit> comparator) {
        // The incoming comparator is discarded, so only this one decides the order.
        return polydium$FARTHEST_FIRST;
    }
}
