/*
 * Memoises the tier cache's findMode lookups per id in a shared static map. Entries can be empty
 * Optionals. Whenever the cache's init returns, the whole memo is thrown away by swapping in a new
 * map.
 */
package org.melmevik.polydium.mixin.client.perf.tiertagger;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {"net.uku3lig.tiertagger.TierCache", "com.kevin.tiertagger.TierCache"}, remap = false)
public class MixinTierTaggerModeCache {
    // The field is volatile and is replaced rather than cleared, so readers see either the old map
    // whole or the new map whole.
    @Unique
    private static volatile Map<String, Optional<?>> polydium$modes = new ConcurrentHashMap<>();

    @WrapMethod(method = "findMode", remap = false, require = 0)
    private static Optional<?> polydium$cachedMode(String id, Operation<Optional<?>> original) {
        // ConcurrentHashMap rejects null keys, so a null id always calls the original and is never
        // cached.
        if (id == null) return original.call(id);
        Map<String, Optional<?>> modes = polydium$modes;
        Optional<?> mode = modes.get(id);
        // Get and put are two separate steps. Two threads that miss at once both call the
        // original, and the later put overwrites the earlier result.
        if (mode == null) {
            mode = original.call(id);
            modes.put(id, mode);
        }
        return mode;
    }

    // Drop cached lookups whenever the tier cache is reinitialised.
    @Inject(method = "init", at = @At("RETURN"), remap = false, require = 0)
    private static void polydium$resetModes(CallbackInfo ci) {
        // A lookup that read the old map before this swap still writes its result into that old
        // map. That entry is then discarded along with it.
        polydium$modes = new ConcurrentHashMap<>();
    }
}
