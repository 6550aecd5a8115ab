package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollection;

import org.melmevik.polydium.client.perf.SubmitPosePool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Pools the per-model {@link PoseStack.Pose} copies submitted to the
 * {@link net.minecraft.client.renderer.SubmitNodeCollection} queue instead of
 * allocating a new copy for every model.
 */
@Mixin(SubmitNodeCollection.class)
public class MixinSubmitPosePool {
    @Redirect(
        method = "submitModel",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack$Pose;copy()Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"
        )
    )
    private PoseStack.Pose polydium$pooledPose(PoseStack.Pose pose) {
        return SubmitPosePool.copy(pose);
    }
}
