/*
 * Marks the GameRenderer's level projection buffer for ring-buffer uploads as soon as the renderer
 * is constructed. It does this through the LevelProjectionRing interface that the
 * ProjectionMatrixBuffer mixin adds. No other ProjectionMatrixBuffer is marked here, so the others
 * keep the vanilla path.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;

import org.melmevik.polydium.client.perf.LevelProjectionRing;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class MixinLevelProjectionRingOwner {
    @Shadow @Final private ProjectionMatrixBuffer levelProjectionMatrixBuffer;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$markLevelProjection(CallbackInfo ci) {
        ((LevelProjectionRing) levelProjectionMatrixBuffer).polydium$useRing();
    }
}
