/*
 * Adds two short-lived caches to the targeted config class, both used only on the render thread.
 * getActiveMixPackOptionIds keeps a single set for 100 ms. getMixPreferredOptionForType keeps
 * eight ring-buffer slots, each valid for 100 ms and keyed by the stack reference, the class_1792
 * value it yields and the entry type string. Calls from other threads, or with a null stack or
 * type, go straight to the original methods.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "punchy/config/PunchyTuningConfig", remap = false)
public class MixinPunchyMixOptionCache {
    @Unique
    private static final long POLYDIUM$REFRESH_NANOS = 100_000_000L;
    @Unique
    private static final int POLYDIUM$SLOTS = 8;

    @Unique
    private static Set<String> polydium$activeOptions;
    @Unique
    private static long polydium$activeCheckedAt;

    @Unique
    private static final class_1799[] polydium$stack = new class_1799[POLYDIUM$SLOTS];
    @Unique
    private static final class_1792[] polydium$item = new class_1792[POLYDIUM$SLOTS];
    @Unique
    private static final String[] polydium$type = new String[POLYDIUM$SLOTS];
    @Unique
    private static final String[] polydium$option = new String[POLYDIUM$SLOTS];
    @Unique
    private static final long[] polydium$checkedAt = new long[POLYDIUM$SLOTS];
    @Unique
    private static int polydium$next;

    @WrapMethod(method = "getActiveMixPackOptionIds", remap = false, require = 0)
    private static Set<String> polydium$cachedActiveOptions(Operation<Set<String>> original) {
        if (!RenderSystem.isOnRenderThread()) return original.call();

        long now = System.nanoTime();
        Set<String> cached = polydium$activeOptions;
        // A hit needs a stored set that is less than 100 ms old, measured from when that set was
        // cached.
        if (cached != null && now - polydium$activeCheckedAt < POLYDIUM$REFRESH_NANOS) return cached;

        Set<String> result = original.call();
        // A null result leaves the previous set and timestamp unchanged, so an expired set stays
        // expired and the next call runs the original again.
        if (result != null) {
            // Cache an unmodifiable copy that keeps the original order.
            polydium$activeOptions = Collections.unmodifiableSet(new LinkedHashSet<>(result));
            polydium$activeCheckedAt = now;
        }
        // The caller on this miss path receives the set exactly as the original returned it, while
        // later hits receive the unmodifiable copy.
        return result;
    }

    @WrapMethod(method = "getMixPreferredOptionForType", remap = false, require = 0)
    private static String polydium$cachedOptionForType(
        class_1799 stack,
        String entryType,
        Operation<String> original
    ) {
        if (stack == null || entryType == null || !RenderSystem.isOnRenderThread()) {
            return original.call(stack, entryType);
        }

        long now = System.nanoTime();
        // The class_1792 value from stack.method_7909() is part of the key, so a hit needs both
        // the same stack reference and an identical value from that call.
        class_1792 item = stack.method_7909();
        for (int i = 0; i < POLYDIUM$SLOTS; i++) {
            // entryType is compared with equals() while stack and item are compared with ==. A
            // stored null option counts as a hit, so null answers are cached as well.
            if (polydium$stack[i] == stack && polydium$item[i] == item
                && entryType.equals(polydium$type[i])
                && now - polydium$checkedAt[i] < POLYDIUM$REFRESH_NANOS) return polydium$option[i];
        }

        String result = original.call(stack, entryType);
        int slot = polydium$next;
        // Same round-robin eviction as the animation cache: next cycles through 0 to 7 and
        // overwrites the oldest slot.
        polydium$next = (slot + 1) % POLYDIUM$SLOTS;
        polydium$stack[slot] = stack;
        polydium$item[slot] = item;
        polydium$type[slot] = entryType;
        polydium$option[slot] = result;
        polydium$checkedAt[slot] = now;
        return result;
    }
}
