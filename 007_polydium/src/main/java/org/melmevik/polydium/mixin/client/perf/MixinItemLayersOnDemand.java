/*
 * Stops ItemStackRenderState from allocating its first layer in the constructor. The NEW of that
 * layer is replaced with null. The following store into layers is intercepted, and a one-slot
 * array holding that null is swapped for a shared empty array. Reads of layers inside firstLayer
 * then see UntouchedItemLayer.LAYERS instead of the empty array, so firstLayer still indexes into
 * a non-empty array.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.objectweb.asm.Opcodes;
import org.melmevik.polydium.client.perf.UntouchedItemLayer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemStackRenderState.class)
public abstract class MixinItemLayersOnDemand {
    /**
     * One zero-length array is shared by every state built this way; it holds no elements, so no
     * state can change another through it.
     */
    @Unique
    private static final ItemStackRenderState.LayerRenderState[] POLYDIUM_NO_LAYERS = new ItemStackRenderState.LayerRenderState[0];

    @Shadow private ItemStackRenderState.LayerRenderState[] layers;

    // The first layer is not created in the constructor; the array slot is left null.
    @WrapOperation(
        method = "<init>",
        at = @At(value = "NEW", target = "(Lnet/minecraft/client/renderer/item/ItemStackRenderState;)Lnet/minecraft/client/renderer/item/ItemStackRenderState$LayerRenderState;")
    )
    private ItemStackRenderState.LayerRenderState polydium$deferFirstLayer(
        ItemStackRenderState owner,
        Operation<ItemStackRenderState.LayerRenderState> original
    ) {
        return null;
    }

    // A single deferred layer is replaced by a shared empty array.
    @WrapOperation(
        method = "<init>",
        at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;layers:[Lnet/minecraft/client/renderer/item/ItemStackRenderState$LayerRenderState;", opcode = Opcodes.PUTFIELD)
    )
    private void polydium$shareNoLayers(
        ItemStackRenderState owner,
        ItemStackRenderState.LayerRenderState[] deferred,
        Operation<Void> original
    ) {
        // Only the exact shape made by the deferred constructor path is replaced: length 1 with a
        // null slot. Any other array, such as one of length 2 or one holding a real layer, is
        // stored as usual.
        if (deferred.length == 1 && deferred[0] == null) {
            layers = POLYDIUM_NO_LAYERS;
        } else {
            original.call(owner, deferred);
        }
    }

    @ModifyExpressionValue(
        method = "firstLayer",
        at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;layers:[Lnet/minecraft/client/renderer/item/ItemStackRenderState$LayerRenderState;", opcode = Opcodes.GETFIELD)
    )
    private ItemStackRenderState.LayerRenderState[] polydium$untouchedFirstLayer(ItemStackRenderState.LayerRenderState[] layers) {
        // Example: a freshly built state has layers of length 0, so firstLayer reads
        // UntouchedItemLayer.LAYERS. Once layers has any element, the real array is used
        // unchanged.
        return layers.length == 0 ? UntouchedItemLayer.LAYERS : layers;
    }
}
