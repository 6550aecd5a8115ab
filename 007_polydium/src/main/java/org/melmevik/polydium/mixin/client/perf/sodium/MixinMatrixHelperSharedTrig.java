/*
 * Substitutes ZyxRotation.rotate for every call to MatrixHelper.rotateZYX on a PoseStack pose.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import org.melmevik.polydium.client.perf.ZyxRotation;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Replaces Sodium's MatrixHelper.rotateZYX with ZyxRotation; the original method is not called.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.api.math.MatrixHelper", remap = false)
public abstract class MixinMatrixHelperSharedTrig {
    @WrapMethod(method = "rotateZYX(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;FFF)V", remap = false)
    private static void polydium$rotateSharedTrig(PoseStack.Pose matrices, float angleZ, float angleY, float angleX, Operation<Void> original) {
        // Both the pose and normal matrices are passed, with the angles in the same Z, Y, X order.
        // The original operation is never called, so ZyxRotation alone updates both matrices.
        ZyxRotation.rotate(matrices.pose(), matrices.normal(), angleZ, angleY, angleX);
    }
}
