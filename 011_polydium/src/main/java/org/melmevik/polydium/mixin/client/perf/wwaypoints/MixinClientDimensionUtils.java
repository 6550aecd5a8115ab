/*
 * Memoizes ClientDimensionUtils.canonicalize for the single most recent input. A repeat of that
 * same string returns the stored result without calling the original method.
 */
package org.melmevik.polydium.mixin.client.perf.wwaypoints;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "com.wwaypoints.client.util.ClientDimensionUtils", remap = false)
public class MixinClientDimensionUtils {
    // Last input and its canonical form
    @Unique
    private static Map.Entry<String, String> polydium$last;

    @WrapMethod(method = "canonicalize", remap = false)
    private static String polydium$reuseLast(String raw, Operation<String> original) {
        Map.Entry<String, String> last = polydium$last;
        if (last != null && last.getKey().equals(raw)) return last.getValue();
        String result = original.call(raw);
        // A null input is never cached, and because the stored key is never null it never matches
        // a null input either. Storing key and result as one entry means a reader always sees a
        // matching pair.
        if (raw != null) polydium$last = Map.entry(raw, result);
        return result;
    }
}
