/*
 * At the head of every Minecraft.runTick, recycles the submit pose pool and the submit data pool,
 * before the rest of the tick runs.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.perf.EtfSubmitDataPool;
import org.melmevik.polydium.client.perf.SubmitPosePool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinSubmitPosePoolFrame {
    /**
     * The tick head is a fixed point that comes before anything else in the tick.
     */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void polydium$recycleSubmitPoses(CallbackInfo ci) {
        SubmitPosePool.recycle();
        EtfSubmitDataPool.recycle();
    }
}
