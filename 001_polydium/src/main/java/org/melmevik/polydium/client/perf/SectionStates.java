/*
 * Lets cloned chunk sections share one unpacked 4096-entry block state array instead of each
 * caller unpacking its own. shared attaches a reference-counted Shared to the section and records
 * the caller's reference in held, which release later drops. Each newly created Shared enters a
 * fixed ring and retires the entry it displaces. A retired array goes to a pool once its count
 * reaches zero, and later unpacks take arrays from that pool.
 */
package org.melmevik.polydium.client.perf;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.caffeinemc.mods.sodium.client.world.PalettedContainerROExtension;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_7522;

/** Shares unpacked block states of cloned sections; a null result means fall back. */
public final class SectionStates {
    private static final int LIMIT = Math.max(0, Integer.getInteger("polydium.sharedStates", 1024));
    public static final int CACHE_SIZE = Math.max(64, Integer.getInteger("polydium.sectionCache", 2048));
    /** Ring of recently shared entries; an entry pushed out of it is retired. */
    private static final AtomicReferenceArray<Shared> KEPT = new AtomicReferenceArray<>(Math.max(1, LIMIT));
    private static final AtomicInteger NEXT = new AtomicInteger();
    /** State arrays reclaimed from retired, unreferenced entries. */
    private static final ConcurrentLinkedQueue<class_2680[]> POOL = new ConcurrentLinkedQueue<>();

    public interface Access {
        Shared polydium$states();
        void polydium$states(Shared states);

    }

    /** Reference-counted unpacked states; the array goes back to the pool once retired and unreferenced. */
    public static final class Shared extends AtomicInteger {
        final class_2680[] states;
        private volatile boolean retired;

        /**
         * The inherited integer is the reference count, starting at 1 for the creator; -1 marks an
         * entry whose array was reclaimed.
         */
        Shared(class_2680[] states) {
            super(1);
            this.states = states;
        }

        boolean acquire() {
            int refs;
            // retired is rechecked after the increment, so a retire racing with this acquire is
            // either seen here and undone, or sees the extra reference and leaves reclaiming to
            // release.
            while ((refs = get()) >= 0) {
                if (!compareAndSet(refs, refs + 1)) continue;
                if (!retired) return true;
                release();
                return false;
            }
            return false;
        }

        public void release() {
            if (decrementAndGet() == 0 && retired) reclaim();
        }

        void retire() {
            retired = true;
            // Reclaims at once only when no reference is held; otherwise the last release does it.
            reclaim();
        }

        private void reclaim() {
            // The swap from 0 to -1 lets an array reach the pool at most once, and makes later
            // acquires fail.
            if (compareAndSet(0, -1)) POOL.offer(states);
        }
    }

    private static final class Air {
        static final class_2680[] STATES = new class_2680[4096];
        static { java.util.Arrays.fill(STATES, net.minecraft.class_2246.field_10124.method_9564()); }
    }

    private SectionStates() {}

    /** Returns the section's unpacked block states, or null when the caller has to unpack them itself. */
    public static class_2680[] shared(ClonedChunkSection section, ChunkRenderContext context, Shared[] held, int slot) {
        class_7522<class_2680> data = section.getBlockData();
        // With no block data, one shared array of 4096 copies of a single state is returned, and
        // held is left untouched.
        if (data == null) return Air.STATES;
        if (LIMIT == 0 || !(section instanceof Access access)) return null;
        Shared cached = access.polydium$states();
        // A failed acquire means the entry was retired; at the origin section a fresh entry then
        // replaces it.
        if (cached != null && cached.acquire()) {
            held[slot] = cached;
            return cached.states;
        }
        // Only the section at the context origin builds and publishes a new entry; other sections
        // fall back.
        if (!section.getPosition().equals(context.getOrigin())) return null;
        class_2680[] states = POOL.poll();
        if (states == null) states = new class_2680[4096];
        PalettedContainerROExtension.of(data).sodium$unpack(states);
        cached = new Shared(states);
        access.polydium$states(cached);
        // floorMod keeps the ring index non-negative after NEXT overflows.
        Shared evicted = KEPT.getAndSet(Math.floorMod(NEXT.getAndIncrement(), KEPT.length()), cached);
        if (evicted != null) evicted.retire();
        // The creation reference goes into held and must be dropped through release(held).
        held[slot] = cached;
        return states;
    }

    public static void release(Shared[] held) {
        for (int i = 0; i < held.length; i++) {
            Shared states = held[i];
            if (states == null) continue;
            // The slot is nulled first, so a repeated call cannot release the same reference
            // twice.
            held[i] = null;
            states.release();
        }
    }
}
