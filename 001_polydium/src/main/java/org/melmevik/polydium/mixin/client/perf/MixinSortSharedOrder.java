package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_8251;
import net.minecraft.class_9801;

import org.joml.Vector3f;
import org.melmevik.polydium.client.perf.SharedQuadSorter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a sorting that is a {@link SharedQuadSorter} produce the quad order itself when the
 * sort runs on the render thread; any other sorting or thread uses the original sort.
 */
@Mixin(class_9801.class_9802.class)
public class MixinSortSharedOrder {
    /**
     * Both the type of the sorting and the thread are checked. Shared sorting off the render
     * thread still uses the original per-call sort.
     */
    @WrapOperation(method = "method_60824", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8251;sort([Lorg/joml/Vector3f;)[I"))
    private int[] polydium$sharedOrder(class_8251 sorting, Vector3f[] centroids, Operation<int[]> original) {
        if (sorting instanceof SharedQuadSorter shared && RenderSystem.isOnRenderThread()) {
            return shared.polydium$sortShared(centroids);
        }
        return original.call(sorting, centroids);
    }
}
