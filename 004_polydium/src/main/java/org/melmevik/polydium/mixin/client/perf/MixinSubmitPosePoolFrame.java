/*
 * Hooks the head of class_310.method_1523 to reset both submit pools once per call.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_310;

import org.melmevik.polydium.client.perf.EtfSubmitDataPool;
import org.melmevik.polydium.client.perf.SubmitPosePool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame boundary for SubmitPosePool and EtfSubmitDataPool: recycles both pools at the start of each frame so their
 * entries can be handed out again.
 */
@Mixin(class_310.class)
public class MixinSubmitPosePoolFrame {

    @Inject(method = "method_1523", at = @At("HEAD"))
    private void polydium$recycleSubmitPoses(CallbackInfo ci) {
        // Because this runs at HEAD, every entry handed out during the previous call is reclaimed
        // before any submit in this call asks for one. Anything still holding an old entry will
        // see it reused.
        SubmitPosePool.recycle();
        EtfSubmitDataPool.recycle();
    }

}
