/*
 * Recycles HashMaps and Object[] slot arrays between passes and caches texture-binding objects.
 * Pooled objects are handed out only on the render thread, most recently returned first, and are
 * kept up to 8 maps and 16 arrays. Callers off the render thread, or finding the pool empty, get
 * null or the shared NO_SLOTS array and must allocate their own. Bindings sit in a 64-entry table
 * indexed by the identities of view and sampler, read through a mixin accessor. sweep clears one
 * slot per call whose view has closed.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;

import org.jspecify.annotations.Nullable;
import org.melmevik.polydium.mixin.client.perf.vulkan.VulkanTextureBindingAccessor;

/**
 * Reusable per-pass maps and slot arrays, plus a small direct-mapped cache of texture bindings.
 *
 * <p>Maps and slot arrays are only handed out on the render thread and are kept up to a fixed count; anything beyond
 * that is left to the garbage collector. Cached bindings whose view has been closed are cleared by {@link #sweep}.
 */
public final class VulkanPassPool {
    private static final int LIMIT = 8;

    private static final ArrayDeque<HashMap<?, ?>> MAPS = new ArrayDeque<>();
    private static final ArrayDeque<Object[]> SLOTS = new ArrayDeque<>();

    // direct-mapped by the identities of view and sampler; a colliding binding simply overwrites the slot
    private static final Object[] BINDINGS = new Object[1 << 6];
    private static int sweep;

    private VulkanPassPool() {}

    @SuppressWarnings("unchecked")
    public static <K, V> @Nullable HashMap<K, V> pollMap() {
        // A null result tells the caller to make its own map. The deque is only touched from the
        // render thread here because ArrayDeque has no locking.
        return RenderSystem.isOnRenderThread() ? (HashMap<K, V>) MAPS.pollFirst() : null;
    }

    public static void offer(HashMap<?, ?> map) {
        map.clear();
        // Maps are cleared before pooling so no stale entries leak into the next pass. Maps beyond
        // the limit are dropped for the garbage collector.
        if (RenderSystem.isOnRenderThread() && MAPS.size() < LIMIT) MAPS.addFirst(map);
    }

    public static Object[] pollSlots() {
        Object[] slots = RenderSystem.isOnRenderThread() ? SLOTS.pollFirst() : null;
        return slots != null ? slots : VulkanDynamicState.NO_SLOTS;
    }

    public static void offer(Object[] slots) {
        // The shared NO_SLOTS array is never pooled, so it is never nulled out or handed out as a
        // private array.
        if (slots != VulkanDynamicState.NO_SLOTS && RenderSystem.isOnRenderThread() && SLOTS.size() < LIMIT * 2) {
            Arrays.fill(slots, null);
            SLOTS.addFirst(slots);
        }
    }

    public static @Nullable Object binding(GpuTextureView view, Object sampler) {
        Object cached = BINDINGS[index(view, sampler)];
        // Both view and sampler are compared by identity, so a slot overwritten by a colliding
        // pair returns null instead of the wrong binding.
        return cached != null && view(cached) == view && sampler(cached) == sampler ? cached : null;
    }

    public static void remember(Object binding) {
        GpuTextureView view = view(binding);
        // Bindings whose view is already closed are never stored.
        if (!view.isClosed()) BINDINGS[index(view, sampler(binding))] = binding;
    }

    /**
     * Checks one cache slot per call, in turn, and clears it if its binding's view has been closed.
     */
    public static void sweep() {
        // Masking with 63 keeps the index in range even after the counter overflows, so every slot
        // is checked once per 64 calls.
        int index = sweep++ & (BINDINGS.length - 1);
        Object binding = BINDINGS[index];
        if (binding != null && view(binding).isClosed()) BINDINGS[index] = null;
    }

    private static int index(Object view, Object sampler) {
        // Identity hash codes may be negative and the sum may overflow, but the mask always yields
        // 0 to 63.
        return (System.identityHashCode(view) * 31 + System.identityHashCode(sampler)) & (BINDINGS.length - 1);
    }

    // the binding's view and sampler are read through the mixin accessor
    private static GpuTextureView view(Object binding) {
        return ((VulkanTextureBindingAccessor) binding).polydium$view();
    }

    private static Object sampler(Object binding) {
        return ((VulkanTextureBindingAccessor) binding).polydium$sampler();
    }

    /** Objects whose held resources can be released */
    public interface Releasable {
        void polydium$release();
    }
}
