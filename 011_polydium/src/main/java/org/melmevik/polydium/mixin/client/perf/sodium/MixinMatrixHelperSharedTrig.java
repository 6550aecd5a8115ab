package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import org.melmevik.polydium.client.perf.ZyxRotation;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Replaces sodium's {@code rotateZYX} on a pose with {@link ZyxRotation},
 * which computes each axis's sin and cos pair once and rotates both the pose
 * and the normal matrix.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.api.math.MatrixHelper", remap = false)
public abstract class MixinMatrixHelperSharedTrig {
    @WrapMethod(method = "rotateZYX(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;FFF)V", remap = false)
    private static void polydium$rotateSharedTrig(PoseStack.Pose matrices, float rotateZ, float rotateY, float rotateX,
                                                  Operation<Void> original) {
        ZyxRotation.rotate(matrices.pose(), matrices.normal(), rotateZ, rotateY, rotateX);
    }
}
