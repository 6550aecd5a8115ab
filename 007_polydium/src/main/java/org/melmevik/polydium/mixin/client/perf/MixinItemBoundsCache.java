/*
 * Puts a shared ItemBoundsCache in front of ItemStackRenderState.getModelBoundingBox. The cache is
 * used only when the state has no bounds of its own yet, holds one plain layer and runs on the
 * render thread. In that case the key is the layer's extents, item transform, hand side and local
 * transform. A hit is written into the state's own cached field and returned; a miss computes the
 * bounds normally and stores them in the shared cache.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.melmevik.polydium.client.perf.ItemBoundsCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemStackRenderState.class)
public class MixinItemBoundsCache {
    @Shadow ItemDisplayContext displayContext;

    @Shadow private int activeLayerCount;
    @Shadow private AABB cachedModelBoundingBox;
    @Shadow private ItemStackRenderState.LayerRenderState[] layers;

    @WrapMethod(method = "getModelBoundingBox")
    private AABB polydium$cachedModelBounds(Operation<AABB> original) {
        // Only single plain layers on the render thread are looked up in the shared cache.
        if (cachedModelBoundingBox != null || activeLayerCount != 1 || !RenderSystem.isOnRenderThread() || !ItemBoundsCache.isPlainLayer(layers[0])) return original.call();

        ItemBoundsLayerAccessor layer = (ItemBoundsLayerAccessor) layers[0];
        // Left- and right-hand contexts are keyed apart, so the same layer held in each hand gets
        // its own entry.
        boolean leftHand = displayContext.leftHand();
        Matrix4f localTransform = layer.polydium$localTransform();
        AABB bounds = ItemBoundsCache.find(layer.polydium$extents(), layer.polydium$itemTransform(), leftHand, localTransform);
        if (bounds != null) {
            cachedModelBoundingBox = bounds;
            return bounds;
        }

        bounds = original.call();
        // The same four key values given to find are given to store, so a later state with an
        // identical layer hits.
        ItemBoundsCache.store(bounds, layer.polydium$extents(), layer.polydium$itemTransform(), leftHand, localTransform);
        return bounds;
    }
}
