/*
 * Reroutes the sort call in class_9801.class_9802.method_60824 to polydium$sortShared when the
 * sorter is a SharedQuadSorter and the code is on the render thread. Every other case runs the
 * original sort with the same arguments.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_11899;
import net.minecraft.class_8251;
import net.minecraft.class_9801;

import org.melmevik.polydium.client.perf.SharedQuadSorter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_9801.class_9802.class)
public class MixinSortSharedOrder {

    @WrapOperation(
            method = "method_60824",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8251;sort(Lnet/minecraft/class_11899;)[I")
    )
    private int[] polydium$sharedOrder(class_8251 sorting, class_11899 vertexBuffer,
                                      Operation<int[]> original) {
        // Both conditions are required. A SharedQuadSorter invoked off the render thread still
        // takes the original path.
        if (sorting instanceof SharedQuadSorter shared && RenderSystem.isOnRenderThread()) {
            return shared.polydium$sortShared(vertexBuffer);
        }
        return original.call(sorting, vertexBuffer);
    }
}
