/*
 * Throttles isShaderPackInUse in the targeted class to one real call per 50 ms and returns the
 * last answer in between. polydium$hasValue forces the first call through, because
 * polydium$checkedAt starts at 0 and System.nanoTime has an arbitrary origin.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "punchy/compat/IrisShaderPackCompat", remap = false)
public class MixinPunchyIrisShaderPackCache {
    @Unique
    private static final long POLYDIUM$REFRESH_NANOS = 50_000_000L;

    @Unique
    private static long polydium$checkedAt;
    @Unique
    private static boolean polydium$hasValue;
    @Unique
    private static boolean polydium$shaderPackInUse;

    @WrapMethod(method = "isShaderPackInUse", remap = false, require = 0)
    private static boolean polydium$cachedShaderPackInUse(Operation<Boolean> original) {
        long now = System.nanoTime();
        // Subtracting timestamps rather than comparing them directly stays correct if nanoTime
        // wraps around; a call 30 ms after the last refresh returns the cached value, and one at
        // 50 ms calls the original again.
        if (!polydium$hasValue || now - polydium$checkedAt >= POLYDIUM$REFRESH_NANOS) {
            polydium$shaderPackInUse = original.call();
            polydium$checkedAt = now;
            polydium$hasValue = true;
        }
        return polydium$shaderPackInUse;
    }
}
