/*
 * Clears OcclusionCuller's remembered results each time Minecraft.setLevel finishes, so results
 * gathered for one level are never reused after a switch.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.perf.OcclusionCuller;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Discards occlusion memory when the level changes. */
@Mixin(Minecraft.class)
public abstract class MixinOcclusionReset {
    /**
     * TAIL runs after setLevel's own body, so the reset follows the level change.
     */
    @Inject(method = "setLevel", at = @At("TAIL"))
    private void polydium$resetOcclusion(CallbackInfo ci) {
        OcclusionCuller.reset();
    }
}
