/*
 * Stores field_21363 as GpuProfiler's legacy label while class_1921.method_60895 runs, so draws
 * issued during that call can be labelled with it. The label is set at HEAD only when recording
 * and cleared at RETURN every time.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import net.minecraft.class_1921;
import net.minecraft.class_4668;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers WHICH RenderType is being drawn, for MixinGpuProfileLegacyDraw's label.
 */
@Mixin(class_1921.class)
public abstract class MixinGpuProfileLegacyRenderType extends class_4668 {

    // only present to satisfy the compiler; mixin constructors are never run
    private MixinGpuProfileLegacyRenderType(String name, Runnable setup, Runnable clear) {
        super(name, setup, clear);
    }

    /**
     * Extending class_4668 is what makes the inherited field_21363 reachable here as
     * this.field_21363.
     */
    @Inject(method = "method_60895", at = @At("HEAD"))
    private void polydium$profileLabel(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // MixinGpuProfileLegacyDraw reads this value through legacyLabel() when a draw inside
            // method_60895 begins.
            GpuProfiler.legacyLabel(this.field_21363);
        }
    }

    @Inject(method = "method_60895", at = @At("RETURN"))
    private void polydium$profileLabelEnd(CallbackInfo ci) {
        // clear EVERY frame, not only recording: a label set on a recording frame must not linger
        // into a later draw under the wrong name
        GpuProfiler.legacyLabel(null);
    }
}
