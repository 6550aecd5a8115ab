/*
 * Memoizes mergeAnimationEntries in the targeted class for render-thread calls, keyed by the
 * identity and current size of both input lists. Eight slots form a ring, so each lookup scans
 * every slot, and each miss overwrites the slot that polydium$next points at. An entry stays valid
 * for 250 ms, so a content change that keeps both sizes the same is seen only once the entry
 * expires. @Pseudo lets the mixin load when the target class is missing.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "punchy/client/render/ToolTuning", remap = false)
public class MixinPunchyAnimationMergeCache {
    @Unique
    private static final int POLYDIUM$SLOTS = 8;
    @Unique
    private static final long POLYDIUM$REFRESH_NANOS = 250_000_000L;

    @Unique
    private static final List<?>[] polydium$primary = new List[POLYDIUM$SLOTS];
    @Unique
    private static final List<?>[] polydium$defaults = new List[POLYDIUM$SLOTS];
    @Unique
    private static final int[] polydium$primarySize = new int[POLYDIUM$SLOTS];
    @Unique
    private static final int[] polydium$defaultsSize = new int[POLYDIUM$SLOTS];
    @Unique
    private static final List<?>[] polydium$result = new List[POLYDIUM$SLOTS];
    @Unique
    private static final long[] polydium$checkedAt = new long[POLYDIUM$SLOTS];
    @Unique
    private static int polydium$next;

    @WrapMethod(method = "mergeAnimationEntries", remap = false, require = 0)
    private static List polydium$cachedMerge(List primary, List defaults, Operation<List> original) {
        // Null or empty inputs and calls off the render thread skip the cache, because the static
        // arrays have no synchronization and are touched only by the render thread.
        if (primary == null || primary.isEmpty() || defaults == null || defaults.isEmpty()
            || !RenderSystem.isOnRenderThread()) return original.call(primary, defaults);

        long now = System.nanoTime();
        int primarySize = primary.size();
        int defaultsSize = defaults.size();
        for (int i = 0; i < POLYDIUM$SLOTS; i++) {
            // Lists match by reference (==), not equals(), and both sizes must also be equal; an
            // entry stored at time t is returned at t + 249 ms and recomputed at t + 250 ms.
            if (polydium$primary[i] == primary && polydium$defaults[i] == defaults
                && polydium$primarySize[i] == primarySize && polydium$defaultsSize[i] == defaultsSize
                && now - polydium$checkedAt[i] < POLYDIUM$REFRESH_NANOS) return polydium$result[i];
        }

        List result = original.call(primary, defaults);
        int slot = polydium$next;
        // Round-robin replacement: after slot 7 is written, next wraps to 0, so the oldest entry
        // is evicted even if it was hit recently.
        polydium$next = (slot + 1) % POLYDIUM$SLOTS;
        polydium$primary[slot] = primary;
        polydium$defaults[slot] = defaults;
        polydium$primarySize[slot] = primarySize;
        polydium$defaultsSize[slot] = defaultsSize;
        polydium$result[slot] = result;
        polydium$checkedAt[slot] = now;
        return result;
    }
}
