/*
 * Wraps awaitCompletion and brackets blocking waits with GpuWaitMeter.beginWait and endWait.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_11270;
import net.minecraft.class_310;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;

/** Times blocking fence waits unless the checked client option is enabled. */
@Mixin(class_11270.class)
public abstract class MixinGlFenceRenderAheadWaitMeter {
    @WrapMethod(method = "awaitCompletion")
    private boolean polydium$timeFenceWait(long timeoutNanos, Operation<Boolean> original) {
        // A zero timeout means there is no wait to time, and the checked option turns timing off;
        // both return the original result unmeasured.
        if (timeoutNanos == 0 || class_310.method_1551().field_1690.method_42433().method_41753()) {
            return original.call(timeoutNanos);
        }

        GpuWaitMeter.beginWait();
        boolean done = original.call(timeoutNanos);
        GpuWaitMeter.endWait();

        return done;
    }
}
