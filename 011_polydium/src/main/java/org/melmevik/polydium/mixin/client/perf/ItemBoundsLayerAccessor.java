/*
 * Lets callers read three fields of an item layer's render state through an instance cast to this
 * interface.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.function.Supplier;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.joml.Matrix4f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes the transforms and extents of an item render layer.
@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemBoundsLayerAccessor {
    /**
     * Returns the layer's current itemTransform field value.
     */
    @Accessor("itemTransform")
    ItemTransform polydium$itemTransform();

    /**
     * Returns the field's own Matrix4f, so changing it changes the layer's local transform.
     */
    @Accessor("localTransform")
    Matrix4f polydium$localTransform();

    /**
     * Returns the supplier itself; its array is built only when get is called.
     */
    @Accessor("extents")
    Supplier<Vector3fc[]> polydium$extents();
}
