/*
 * Memoizes only the most recent canonicalize call by wrapping the whole method, so repeated calls
 * with the same string skip the original work. Alternating inputs such as "a", "b", "a" still
 * reach the original each time.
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

    @Unique
    private static Map.Entry<String, String> polydium$last;

    /** Returns the previous result when canonicalize is called again with the same input. */
    @WrapMethod(method = "canonicalize", remap = false)
    private static String polydium$reuseLast(String raw, Operation<String> original) {
        // Read once into a local so the key that is compared and the value that is returned come
        // from the same entry.
        Map.Entry<String, String> last = polydium$last;
        if (last != null && last.getKey().equals(raw)) {
            return last.getValue();
        }
        String result = original.call(raw);
        // A null input never matches a stored key and is never stored, so it always runs the
        // original.
        if (raw != null) {
            polydium$last = Map.entry(raw, result);
        }
        return result;
    }

}
