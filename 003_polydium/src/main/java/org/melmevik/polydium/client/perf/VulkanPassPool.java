/*
 * Recycles scratch HashMaps, ReferenceArrayLists and Object[] slot arrays between passes, and
 * keeps a small cache of texture-view and sampler bindings. The poll methods hand out pooled
 * objects only on the render thread; otherwise, or when the pool is empty, they return null
 * (NO_SLOTS for slots), and the caller must allocate its own. Each offer clears the object first
 * and keeps it only on the render thread while the pool is under its cap. Bindings are looked up
 * by the identity of the view and sampler, stored only while the view is open, and cleared lazily:
 * each sweep() call checks one slot.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;

import org.jspecify.annotations.Nullable;

public final class VulkanPassPool {

    public interface Releasable {
        void polydium$release();
    }

    /**
     * Cap on pooled maps and lists; slot arrays may reach 2 * LIMIT = 16 before further offers are
     * dropped.
     */
    private static final int LIMIT = 8;

    private static final ArrayDeque<HashMap<?, ?>> MAPS = new ArrayDeque<>();
    private static final ArrayDeque<Object[]> SLOTS = new ArrayDeque<>();
    private static final ArrayDeque<ReferenceArrayList<?>> LISTS = new ArrayDeque<>();

    /**
     * Direct-mapped cache with one binding per slot. The length must stay a power of two because
     * index and sweep mask with length - 1.
     */
    private static final Object[] BINDINGS = new Object[64];
    private static int sweep;

    private VulkanPassPool() {
    }

    public static <K, V> @Nullable HashMap<K, V> pollMap() {
        return RenderSystem.isOnRenderThread() ? (HashMap<K, V>) MAPS.pollFirst() : null;
    }

    public static void offer(HashMap<?, ?> map) {
        map.clear();
        if (RenderSystem.isOnRenderThread() && MAPS.size() < LIMIT) MAPS.addFirst(map);
    }

    public static <T> @Nullable ReferenceArrayList<T> pollList() {
        return RenderSystem.isOnRenderThread() ? (ReferenceArrayList<T>) LISTS.pollFirst() : null;
    }

    public static void offer(ReferenceArrayList<?> list) {
        list.clear();
        if (RenderSystem.isOnRenderThread() && LISTS.size() < LIMIT) LISTS.addFirst(list);
    }

    /**
     * Never returns null. Off the render thread or when the pool is empty, it returns the shared
     * NO_SLOTS array, which offer refuses to clear or queue.
     */
    public static Object[] pollSlots() {
        Object[] slots = RenderSystem.isOnRenderThread() ? SLOTS.pollFirst() : null;
        return slots != null ? slots : VulkanDynamicState.NO_SLOTS;
    }

    public static void offer(Object[] slots) {
        if (slots != VulkanDynamicState.NO_SLOTS && RenderSystem.isOnRenderThread()
                && SLOTS.size() < 2 * LIMIT) {
            Arrays.fill(slots, null);
            SLOTS.addFirst(slots);
        }
    }

    /**
     * A slot can hold a binding for a different pair that hashed to the same index, so a hit also
     * requires both view and sampler to match by reference.
     */
    public static @Nullable Object binding(GpuTextureView view, Object sampler) {
        var cached = BINDINGS[index(view, sampler)];
        return cached != null && view(cached) == view && sampler(cached) == sampler
                ? cached : null;
    }

    public static void remember(Object binding) {
        GpuTextureView view = view(binding);
        // A binding whose view is already closed is not cached, and a newer binding overwrites
        // whatever shared its slot.
        if (!view.isClosed()) BINDINGS[index(view, sampler(binding))] = binding;
    }

    public static void sweep() {
        // The counter walks slots 0..63 in turn. For example, the 65th call gives 64 & 63 = 0 and
        // checks slot 0 again, and the mask keeps this in range even after the int wraps.
        int i = sweep++ & (BINDINGS.length - 1);
        Object binding = BINDINGS[i];
        if (binding != null && view(binding).isClosed()) BINDINGS[i] = null;
    }

    /**
     * Mixes the two identity hashes, then masks to 0..63.
     */
    private static int index(Object view, Object sampler) {
        return (System.identityHashCode(view) * 31 + System.identityHashCode(sampler)) & (BINDINGS.length - 1);
    }

    private static GpuTextureView view(Object binding) {
        return ((TextureViewAndSampler) binding).view();
    }

    private static Object sampler(Object binding) {
        return ((TextureViewAndSampler) binding).sampler();
    }
}
