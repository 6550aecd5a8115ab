/*
 * Mixin accessor that reads an item layer render state's extents supplier, local transform matrix
 * and item transform.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.function.Supplier;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.joml.Matrix4f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes an item layer's extents and transforms, from which its bounds can be computed.
 */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemBoundsLayerAccessor {

    /**
     * Returns the Supplier itself, and the extents array is obtained by calling get on it.
     */
    @Accessor("extents") Supplier<Vector3fc[]> polydium$extents();

    /**
     * Returns the stored Matrix4f reference, so changing it changes the layer's transform.
     */
    @Accessor("localTransform") Matrix4f polydium$localTransform();

    @Accessor("itemTransform") ItemTransform polydium$itemTransform();
}
