/*
 * Wraps the List.addAll call in CuboidItemModelWrapper.update so that, under narrow conditions,
 * the layer render state borrows the wrapper's quad list through SharedItemQuads instead of
 * copying each quad.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.melmevik.polydium.client.perf.SharedItemQuads;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// When the layer's quad list is still empty, the wrapper's quads are handed over as a shared list instead of being
// copied into it.
@Mixin(CuboidItemModelWrapper.class)
public abstract class MixinCuboidItemSharedQuads {
    @WrapOperation(
        method = "update",
        at = @At(value = "INVOKE", target = "Ljava/util/List;addAll(Ljava/util/Collection;)Z")
    )
    private boolean polydium$shareQuads(List<BakedQuad> target, Collection<BakedQuad> source, Operation<Boolean> original, @Local ItemStackRenderState.LayerRenderState layerState) {
        // Uses the real addAll when the target already holds quads, when the source is not a List,
        // or when the target is not the list prepareQuadList returns; prepareQuadList is only
        // called once the first two checks pass, and its head injection copies back any quads
        // already borrowed.
        if (!target.isEmpty() || !(source instanceof List) || target != layerState.prepareQuadList()) {
            return original.call(target, source);
        }
        ((SharedItemQuads) layerState).polydium$shareQuads((List<BakedQuad>) source);
        // Reports what addAll would have returned: since the target started empty, it is true only
        // when the borrowed list is non-empty.
        return !source.isEmpty();
    }
}
