/*
 * Serves method_72173 from ItemBoundsCache for single-layer items on the render thread. The cache
 * key is the layer's extents, its item transform, the left-hand flag from method_67675 and a local
 * transform. A hit is also written to field_61031; a miss runs the original and stores its result.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_10444;
import net.minecraft.class_238;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.melmevik.polydium.client.perf.ItemBoundsCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_10444.class)
public class MixinItemBoundsCache {
    /**
     * Always passed as the local transform and never modified here, so every key uses the same
     * identity matrix.
     */
    @Unique
    private static final Matrix4f POLYDIUM_NO_LOCAL_TRANSFORM = new Matrix4f();

    @Shadow class_811 field_55337;
    @Shadow private int field_55339;
    @Shadow private class_238 field_61031;
    @Shadow private class_10444.class_10446[] field_55340;

    @WrapMethod(method = "method_72173")
    private class_238 polydium$cachedModelBounds(Operation<class_238> original) {
        // Falls back when field_61031 is already set, field_55339 is not exactly 1, the thread is
        // not the render thread, or ItemBoundsCache.isPlainLayer rejects field_55340[0].
        if (this.field_61031 != null || this.field_55339 != 1 || !RenderSystem.isOnRenderThread() || !ItemBoundsCache.isPlainLayer(this.field_55340[0])) {
            return original.call();
        }

        ItemBoundsLayerAccessor layer = (ItemBoundsLayerAccessor) this.field_55340[0];
        boolean leftHand = this.field_55337.method_67675();
        Matrix4f localTransform = POLYDIUM_NO_LOCAL_TRANSFORM;
        class_238 bounds = ItemBoundsCache.find(layer.polydium$extents(), layer.polydium$itemTransform(), leftHand, localTransform);
        if (bounds != null) {
            this.field_61031 = bounds;
            return bounds;
        }

        bounds = original.call();
        ItemBoundsCache.store(bounds, layer.polydium$extents(), layer.polydium$itemTransform(), leftHand, localTransform);
        return bounds;
    }
}
