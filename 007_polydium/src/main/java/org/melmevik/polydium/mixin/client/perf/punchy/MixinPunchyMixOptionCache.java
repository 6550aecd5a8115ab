/*
 * Caches two config lookups on the render thread with a 100 ms lifetime. The active option set is
 * kept as one read-only copy. The preferred option per stack and entry type lives in eight static
 * slots filled round-robin, matched by stack identity, the stack's current item and an equal type
 * string. Off-thread calls and null arguments go straight to the original.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "punchy.config.PunchyTuningConfig", remap = false)
public class MixinPunchyMixOptionCache {

    @Unique private static final long POLYDIUM$REFRESH_NANOS = 100_000_000L;
    @Unique private static final int POLYDIUM$SLOTS = 8;

    @Unique private static Set<String> polydium$activeOptions;
    @Unique private static long polydium$activeCheckedAt;

    @Unique private static final ItemStack[] polydium$stack = new ItemStack[POLYDIUM$SLOTS];
    @Unique private static final Item[] polydium$item = new Item[POLYDIUM$SLOTS];
    @Unique private static final String[] polydium$type = new String[POLYDIUM$SLOTS];
    @Unique private static final String[] polydium$option = new String[POLYDIUM$SLOTS];
    @Unique private static final long[] polydium$checkedAt = new long[POLYDIUM$SLOTS];
    @Unique private static int polydium$next;

    @WrapMethod(method = "getActiveMixPackOptionIds", remap = false, require = 0)
    private static Set<String> polydium$cachedActiveOptions(Operation<Set<String>> original) {
        if (!RenderSystem.isOnRenderThread()) return original.call();

        long now = System.nanoTime();
        Set<String> cached = polydium$activeOptions;
        if (cached != null && now - polydium$activeCheckedAt < POLYDIUM$REFRESH_NANOS) return cached;

        Set<String> result = original.call();
        // A null result is not cached, so the next call asks the original again.
        if (result != null) {
            // The set is copied into an insertion-ordered, read-only set, so later hits see this
            // moment's order and contents even if the original's set changes; this miss itself
            // returns the original set.
            polydium$activeOptions = Collections.unmodifiableSet(new LinkedHashSet<>(result));
            polydium$activeCheckedAt = now;
        }
        return result;
    }

    @WrapMethod(method = "getMixPreferredOptionForType", remap = false, require = 0)
    private static String polydium$cachedOptionForType(ItemStack stack, String entryType, Operation<String> original) {
        if (stack == null || entryType == null || !RenderSystem.isOnRenderThread()) {
            return original.call(stack, entryType);
        }

        long now = System.nanoTime();
        // The item is part of the key because the same stack object can later report a different
        // item, for example once it is emptied.
        Item item = stack.getItem();
        for (int i = 0; i < POLYDIUM$SLOTS; i++) {
            if (polydium$stack[i] == stack && polydium$item[i] == item && entryType.equals(polydium$type[i])
                    && now - polydium$checkedAt[i] < POLYDIUM$REFRESH_NANOS) {
                return polydium$option[i];
            }
        }

        String result = original.call(stack, entryType);
        // Unlike the set cache, null options are stored too; with polydium$next at 7 the write
        // lands in slot 7 and the cursor wraps to 0.
        int slot = polydium$next;
        polydium$next = (slot + 1) % POLYDIUM$SLOTS;
        polydium$stack[slot] = stack;
        polydium$item[slot] = item;
        polydium$type[slot] = entryType;
        polydium$option[slot] = result;
        polydium$checkedAt[slot] = now;
        return result;
    }
}
